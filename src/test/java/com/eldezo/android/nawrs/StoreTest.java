/*
 * Exercises the in-app store across four flows. Room messages earn a daily gift of points, points
 * buy a distinction, the purchase offer pays nothing when no billing app is present, and a bought
 * message colour travels with the user's own room messages. Helpers open a room from the main
 * menu, send text, read the latest dialog title and pick a colour. Shared state lives in static
 * fields such as MsgListener.Nkat and MeloDyTalkApp.YUMPOINTES and in the default shared
 * preferences, so each test sets what it relies on first. DAY formats both the gift day and the
 * colour's expiry date.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.SignedInTest;
import com.eldezo.android.list.MsgListener;
import com.eldezo.android.talk.MeloDyTalkApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.muc.MultiUserChat;

public class StoreTest extends SignedInTest {
    /**
     * Appended to a room name to form the full room address used for the guest's join and for the
     * message lookup.
     */
    private static final String ROOMS = "@conference.chat.example";
    /**
     * Locale.US keeps the date digits and separators independent of the host locale.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("MM:dd:yyyy", Locale.US);

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** From the main menu, makes a room and opens its chat. */
    private static ActivityChatDetails newRoom(MainActivity main, String name) throws Exception {
        shadowOf(main).clickMenuItem(R.id.add_rooms);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.room_name)).setText(name);
        add.findViewById(R.id.positive_button).performClick();
        // The add returns before the chat starts, so this polls the next started activity until it
        // names ActivityChatDetails, using peek so that follow can take it afterwards.
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ActivityChatDetails.class.getName());
        });
        return follow(ActivityChatDetails.class);
    }

    private static void send(ActivityChatDetails chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.SendButton).performClick();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Picks a message colour from the store; returns the colour screen. */
    private static GoogleAdscolor pickColour(service store, int button) {
        store.findViewById(R.id.color_id_change_button).performClick();
        GoogleAdscolor colours = follow(GoogleAdscolor.class);
        colours.findViewById(button).performClick();
        return colours;
    }

    @Test
    public void dailyGiftPaysForADistinctionUntilCreditRunsLow() throws Exception {
        // Nkat holds the point balance as text; setting it to "0" gives the gift a known starting
        // balance.
        MsgListener.Nkat = "0"; // as in a new process
        MainActivity main = signIn(uniqueName("gift"));
        // this user has already sent 1000 room messages; the gift comes with a sound
        prefs().edit().putInt("svd_posqzsd", 1000).commit();
        // Every media source reports a 500 ms duration and no preparation delay, so the gift sound
        // can be prepared without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityChatDetails chat = newRoom(main, uniqueName("room"));
        send(chat, "one message more");
        assertEquals(chat.getString(R.string.Congratulations), dialogTitle());
        String today = DAY.format(new Date());
        // The gift counts as settled once YUMPOINTES holds today's date and the balance reads
        // "30000".
        waitUntil(() -> today.equals(MeloDyTalkApp.YUMPOINTES) && "30000".equals(MsgListener.Nkat));
        // After the gift the saved message count reads 1, matching the "Messages you have sent: 1"
        // line on the store screen below.
        assertEquals(1, prefs().getInt("svd_posqzsd", 0));
        chat.finish();

        service store = openStore(main);
        TextView credits = (TextView) store.findViewById(R.id.credits_value_tv);
        assertEquals("30000 Points", credits.getText().toString());
        assertEquals("Messages you have sent: 1", ((TextView) store.findViewById(R.id.message)).getText().toString());
        store.findViewById(R.id.fdy).performClick();
        // With exactly 30000 points the distinction is booked and the balance falls to 0, so the
        // second press brings up the low-credit dialog.
        assertEquals("30000 points: distinction booked successfully", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> credits.getText().toString().equals("0 Points"));
        store.findViewById(R.id.fdy).performClick();
        assertEquals(store.getString(R.string.Lowcredit), dialogTitle());
    }

    @Test
    public void buyingWithoutGooglePlayPaysNothing() throws Exception {
        // The balance starts as "-" rather than a number, and the store is still expected to
        // settle on "0 Points".
        MsgListener.Nkat = "-";
        service store = openStore(signIn(uniqueName("buy")));
        TextView credits = (TextView) store.findViewById(R.id.credits_value_tv);
        waitUntil(() -> credits.getText().toString().equals("0 Points"));
        // Clears the started-activity record so the null check below applies only to what the
        // offer's button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        store.findViewById(R.id.purchase_credits_button).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.findViewById(R.id.button1).performClick();
        assertFalse(offer.isShowing());
        // No activity is started by the offer's button and the balance stays unchanged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("0 Points", credits.getText().toString());
        // the screen goes on
        pickColour(store, R.id.color_id_b);
        // The stored colour starts with its name and a slash; "@" is only the fallback when
        // nothing is stored.
        assertTrue(prefs().getString("msgcolornew", "@").startsWith("Black/"));
    }

    @Test
    public void chosenColourMarksOwnRoomMessages() throws Exception {
        MainActivity main = signIn(uniqueName("paint"));
        GoogleAdscolor colours = pickColour(openStore(main), R.id.color_id_wrdy);
        assertEquals(colours.getString(R.string.Colorchangedsuccessfully), ShadowToast.getTextOfLatestToast());
        String colour = prefs().getString("msgcolornew", "@");
        assertTrue(colour, colour.startsWith("Golden/"));
        // The characters after "Golden/" (7 of them) are an expiry date in DAY format, which must
        // lie after the current time.
        assertTrue(DAY.parse(colour.substring(7)).after(new Date()));

        String room = uniqueName("room");
        ActivityChatDetails chat = newRoom(main, room);
        // A second user joins the room directly through the XMPP library to see what other
        // occupants actually receive.
        MultiUserChat guest = new MultiUserChat(newUser(uniqueName("guest"), PASSWORD), room + ROOMS);
        // A copy-on-write list, because the listener may add messages while the test's checks are
        // reading the list.
        List<Message> heard = new CopyOnWriteArrayList<>();
        guest.addMessageListener(p -> heard.add((Message) p));
        guest.join("guest");
        send(chat, "in gold");
        waitUntil(() -> heard.stream().anyMatch(m -> "in gold".equals(m.getBody())));
        // The colour string is carried in the message's thread field.
        assertTrue(heard.stream().anyMatch(m -> "in gold".equals(m.getBody()) && colour.equals(m.getThread())));
        int mine = 0;
        // The stored messages for this room must contain exactly one of the user's own, with the
        // sent text and the chosen colour.
        for (ChatsDetails own : MelodyService.getInstance().getMessageListNew(MelodyService.accuntsfull, room + ROOMS)) {
            if (own.isFromMe()) {
                assertEquals("in gold", own.getContent());
                assertEquals(colour, own.getMsgColor());
                mine++;
            }
        }
        assertEquals(1, mine);
    }

    @Test
    public void colourNeedsTheConnection() throws Exception {
        MainActivity main = signIn(uniqueName("off"));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.statuszx, 0);
        Dialog goOffline = ShadowDialog.getLatestDialog();
        goOffline.findViewById(R.id.positive_button).performClick();
        waitUntil(() -> !MelodyService.getInstance().isAuthenticated());
        GoogleAdscolor colours = pickColour(openStore(main), R.id.color_id_wrdy);
        assertEquals(colours.getString(R.string.Tryagainlater), ShadowToast.getTextOfLatestToast());
        // Without a connection the colour is not saved, and the toast asks the user to try again
        // later.
        assertEquals("@", prefs().getString("msgcolornew", "@"));
    }
}
