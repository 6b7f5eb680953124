/*
 * Static slots shared across the process for listeners, the UI handler, the avatar loader and a
 * bitmap cache. The application's onCreate assigns every field here except bitmapCache, so each
 * reads null until then.
 */
package com.eldezo.android.talk;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;

import com.eldezo.android.Avatars;
import com.eldezo.android.Chats.ContactListenerBlock;
import com.eldezo.android.Chats.ContactListenerBlockRoom;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.ContactListenerx;
import com.eldezo.android.room.ContactListenerRoom;

import java.util.Map;

public class Global {
    public static Map<String, String> waitForVcardAvatarsMap;
    public static EventListener eventListener;
    public static ContactListener contactListener;
    public static ContactListenerx contactListenerx;
    public static ContactListenerRoom contactListenerroom;
    public static ContactListenerBlock contactListenerblock;
    public static ContactListenerBlockRoom contactListenerblockroom;
    public static Handler mUiHandler;
    public static Avatars avatars;
    public static LruCache<String, Bitmap> bitmapCache;

    /**
     * Empties the whole bitmap cache only for trim levels above TRIM_MEMORY_RUNNING_LOW;
     * bitmapCache must already be assigned, or evictAll dereferences null.
     */
    public void onTrimMemory(int level) {
        if (level > Application.TRIM_MEMORY_RUNNING_LOW) {
            bitmapCache.evictAll();
        }
    }
}
