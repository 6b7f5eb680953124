/*
 * Checks that a picture the room owner picks from the room's drawer gets uploaded, is confirmed by
 * a toast, and then shows in the main screen's rooms list. A PNG written to the cache directory
 * goes back through the picker's activity-result path. The test then moves the main pager to its
 * third page and refreshes each Rooms fragment. It waits until three things hold: the room is
 * listed, the file cached under Constants.PATH matches the bytes the server serves, and the row's
 * icon has a drawable. It relies on ownRoom from RoomCase having set room and main.
 */
package com.eldezo.android.room;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class RoomAvatarTest extends RoomCase {

    @Test
    public void uploadedRoomPictureShowsInTheRoomsList() throws Exception {
        // ownRoom must come first, because it sets the room and main fields that every later step
        // reads.
        ActivityChatDetails chat = ownRoom();
        File picture = new File(chat.getCacheDir(), "room.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        navItem(chat, R.id.text_with_badge_item_15);
        // The drawer item starts a picker for a result, and taking the next such intent lets the
        // test answer that same request.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // Replying RESULT_OK with a file: URI plays the part of the user choosing the picture, so
        // the chat screen's result handling runs on it.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload ends asynchronously, so success is judged by the latest toast. Its view must
        // be a TextView whose text is the "room image updated" string.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Toast shown = ShadowToast.getLatestToast();
                return shown != null && shown.getView() instanceof TextView
                        && main.getString(R.string.Theroomimagehasbeenupdated).equals(((TextView) shown.getView()).getText().toString());
            }
        });

        ((ViewPager) main.findViewById(R.id.viewpagerx)).setCurrentItem(2);
        // Runs the queued main-looper work so the pager's page change has taken effect before the
        // fragments are searched.
        idle();
        // Refreshing each attached Rooms fragment makes the list reload instead of keeping entries
        // loaded before the upload.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Rooms) ((Rooms) f).onRefresh();
        }
        final ListView list = (ListView) main.findViewById(R.id.recyclerView);
        // The cache file is named by the full room JID, service suffix included.
        final File cached = new File(Constants.PATH + "/" + room);
        // The expected bytes are the server's copy at the room upload path, with the room JID
        // passed through Tools.convertUnicode and ".jpg" added.
        final byte[] served = read(new URL("http://chat.example/upload/avaterRoom/" + Tools.convertUnicode(room) + ".jpg").openStream());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // rooms that earlier tests left open may push this one below the fold: scroll to it, as the user does
                if (position(list) >= 0) list.setSelection(position(list));
                return position(list) >= 0 && cached.exists() && Arrays.equals(served, read(new FileInputStream(cached)));
            }
        });
        // Forces the rows to rebind so the icon is loaded from the now-cached file.
        list.invalidateViews();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                int at = position(list);
                list.setSelection(at);
                // getChildAt counts only visible children, so the adapter position is offset by
                // the first visible position; the setSelection call above scrolls the row into
                // view.
                ImageView icon = (ImageView) list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.room_icon);
                return icon.getDrawable() != null;
            }
        });
    }

    /**
     * Reads until read returns 0 or -1 and closes the stream even when a read throws. For example,
     * 10000 bytes take reads of 4096, 4096 and 1808.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Gives the index of the first adapter item whose room equals this test's room, or -1 when
     * there is no adapter yet or no match. Every item is cast to Groupx.
     */
    private int position(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (room.equals(((Groupx) list.getAdapter().getItem(i)).room)) return i;
        }
        return -1;
    }
}
