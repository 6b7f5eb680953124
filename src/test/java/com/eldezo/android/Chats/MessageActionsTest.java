/*
 * Exercises per-message actions in a one-to-one chat. Tapping a row opens a quick-action popup
 * that offers quote and copy. A long press starts a multi-select whose count shows in the options
 * menu, and its menu items copy all selected rows or forward them through SendToActivity. The
 * helpers read the popup, the clipboard and that count.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.activity.filetransfer.SendToActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageActionsTest extends ChatSteps {
    /**
     * Fails unless the latest popup is showing. Returns its content view, whose children are the
     * action buttons in order.
     */
    private static ViewGroup quickActions() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The number of selected rows is shown as the text of the cuonts menu item's action view.
     */
    private static String selected(ActivityChatDetails chat) {
        return ((TextView) shadowOf(chat).getOptionsMenu().findItem(R.id.cuonts).getActionView()).getText().toString();
    }

    @Test
    public void quickActionsMultiSelectAndForward() throws Exception {
        start(true);
        String peerName = peerJid.split("@")[0];
        say("4001", "first words");
        waitForRows(chats, 1);
        ActivityChatDetails chat = openFromChats(0);
        ListView list = rows(chat);
        type(chat, "my reply");

        shown(list, 0).performClick();
        ViewGroup actions = quickActions();
        // In a one-to-one chat the popup has two actions, quote first and copy second.
        assertEquals(2, actions.getChildCount());
        assertEquals(chat.getString(R.string.quotation), ((TextView) actions.getChildAt(0)).getText().toString());
        actions.getChildAt(0).performClick();
        // Quoting writes "sender: body\n", with the peer's local part as the sender.
        assertEquals(peerName + ": first words\n", input(chat));
        shown(list, 1).performClick();
        quickActions().getChildAt(1).performClick();
        assertEquals("my reply", clip());

        shown(list, 0).performLongClick();
        // A long press selects row 0, giving "1". While selecting, a plain tap adds row 1, giving
        // "2", instead of opening the popup.
        assertEquals("1", selected(chat));
        shown(list, 1).performClick();
        assertEquals("2", selected(chat));
        menu(chat, R.id.copy);
        String copied = clip();
        // Copy writes one "[...] sender: body" line per selected row, in list order. (?s) lets .+
        // run across line ends.
        assertTrue(copied, copied.matches("(?s)\\[.+] .+: first words\n\\[.+] .+: my reply\n"));
        // After the copy, viewMode is back to single.
        assertEquals(ActivityChatDetails.ViewMode.single, ActivityChatDetails.viewMode);

        shown(list, 1).performLongClick();
        // In select mode, back ends the selection and leaves the activity running.
        chat.onBackPressed();
        assertEquals(ActivityChatDetails.ViewMode.single, ActivityChatDetails.viewMode);
        assertTrue(!chat.isFinishing());

        shown(list, 1).performLongClick();
        menu(chat, R.id.finish);
        SendToActivity sendTo = follow(SendToActivity.class);
        assertTrue(sendTo.getIntent().getStringExtra(Intent.EXTRA_TEXT).endsWith(": my reply\n"));
        ListView targets = (ListView) sendTo.findViewById(R.id.list);
        // Two targets are offered; item 1 is the peer's chat, as the jid check below shows.
        assertEquals(2, targets.getAdapter().getCount());
        targets.performItemClick(null, 1, 1);
        ActivityChatDetails forwarded = follow(ActivityChatDetails.class);
        assertEquals(peerJid, forwarded.getIntent().getStringExtra("jid"));
        // The forwarded text is placed in the target chat's input and is not sent.
        assertTrue(input(forwarded).endsWith(": my reply\n"));
    }
}
