/*
 * Exports one chat's history twice and checks the file's text each time: first through the
 * long-press dialog on the chats tab, then through the chat's menu. The snackbar shown after the
 * first export has an action that deletes the exported file.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.ChatsNewx;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ExportTest extends ChatSteps {
    @Test
    public void exportFromTheChatsTabAndFromTheChatMenu() throws Exception {
        start(false);
        // The file name comes from the local part of the peer jid. Deleting it first keeps a file
        // left by an earlier run from matching.
        File file = exportFile(peerJid.split("@")[0]);
        file.delete();
        say("5001", "keep this");
        waitForRows(chats, 1);

        chats.getOnItemLongClickListener().onItemLongClick(chats, null, 0, 0);
        // Item 1 of the long-press dialog is the export action.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        waitForExport(file, "\\[.+] " + peerJid + ": keep this\n");
        ChatsNewx tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatsNewx) tab = (ChatsNewx) f;
        }
        // A final copy of tab, which the lambda below can capture.
        final ChatsNewx shown = tab;
        waitUntil(() -> shown.getView().findViewById(R.id.snackbar_text) != null);
        TextView bar = (TextView) tab.getView().findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.Successfullysupervised), bar.getText().toString());
        ((android.view.View) bar.getParent()).findViewById(R.id.snackbar_action).performClick();
        // The snackbar action has removed the exported file.
        assertFalse(file.exists());

        ActivityChatDetails chat = openFromChats(0);
        type(chat, "and this");
        menu(chat, R.id.export_history);
        // The second export holds both messages, in the order they were sent.
        waitForExport(file, "\\[.+: keep this\n\\[.+: and this\n");
    }
}
