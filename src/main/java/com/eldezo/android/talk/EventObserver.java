/*
 * Listener interface that receives an event code together with an address, a bundle of extras and
 * a chat message.
 */
package com.eldezo.android.talk;

import android.os.Bundle;

import com.eldezo.android.Chats.ChatsDetails;

public interface EventObserver {
    void onEvent(int event, String jid, Bundle extras, ChatsDetails message);
}
