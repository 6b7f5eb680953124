/*
 * Checks that smiley codes in an incoming message are drawn as image spans. It also checks that
 * the smile button toggles an emoji popup and swaps its own icon, that tapping the message input
 * closes the popup, that grid picks are appended to the input, and that sending delivers that
 * text.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.eldezo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EmojiTest extends ChatSteps {
    /**
     * Gives the resource id that the smile button's drawable was created from, which tells the
     * keyboard icon apart from the smiley icon.
     */
    private static int icon(ActivityChatDetails chat) {
        return shadowOf(((ImageView) chat.findViewById(R.id.smileImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emojiPopupAndSmileys() throws Exception {
        start(false);
        say("3001", "fine :-) and <3 but no code");
        waitForRows(chats, 1);
        ActivityChatDetails chat = openFromChats(0);
        ListView list = rows(chat);
        Spanned shown = (Spanned) text(list, 0).getText();
        // Exactly two spans are expected, and the first one covers ":-)" exactly.
        assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        assertEquals(":-)", shown.subSequence(shown.getSpanStart(shown.getSpans(0, shown.length(), ImageSpan.class)[0]),
                shown.getSpanEnd(shown.getSpans(0, shown.length(), ImageSpan.class)[0])).toString());

        chat.findViewById(R.id.smileImage).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(R.drawable.ic_msg_panel_kb, icon(chat));
        AdapterView<?> grid = findList(popup.getContentView());
        // Grid positions 0 and 28 are picked in that order, and the input holds the two characters
        // in the same order.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 28, 28);
        assertEquals("\uD83D\uDE00\uD83D\uDC4D", input(chat));
        chat.findViewById(R.id.smileImage).performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.ic_msg_panel_smiles, icon(chat));

        chat.findViewById(R.id.smileImage).performClick();
        assertTrue(popup.isShowing());
        // Tapping the message input closes an open popup as well.
        chat.findViewById(R.id.messageInput).performClick();
        assertFalse(popup.isShowing());

        chat.findViewById(R.id.SendButton).performClick();
        assertEquals("\uD83D\uDE00\uD83D\uDC4D", nextWith("request").getBody());
        // The sent emoji text adds one row to the one received message.
        assertEquals(2, list.getAdapter().getCount());
    }
}
