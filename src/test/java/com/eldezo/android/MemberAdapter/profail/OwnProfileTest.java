/*
 * Drives the user's own profile screen and checks every change against the server. openProfile
 * opens the screen from the main menu and waits for its loading dialog, and type answers a text
 * row's dialog. The tests cover saving card fields, status, mode and avatar (with an emptied field
 * keeping its old value), the private-chat switch and its auto-reply notice, unblocking ticked
 * users from the blocked list, and a password change that a fresh login then confirms.
 */
package com.eldezo.android.MemberAdapter.profail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.Users;
import com.eldezo.android.nawrs.DataFormActivity;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.talk.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.packet.VCard;

public class OwnProfileTest extends Users {
    /**
     * Returns only after the latest dialog, the loading one, has closed, so the fields already
     * show the loaded values.
     */
    static ProfailActivitynew openProfile(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.mProfile);
        ProfailActivitynew profile = follow(ProfailActivitynew.class);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return profile;
    }

    /** Taps a row that asks for a text and answers its dialog. */
    static void type(Activity profile, int row, String text) {
        profile.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posts, so the row shows the new value before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Disconnects the setup connection and returns its bare JID, so the app can log in as that
     * same user.
     */
    static String loggedOut(XMPPConnection me) {
        String jid = bare(me);
        me.disconnect();
        return jid;
    }

    @Test
    public void editedProfileIsSavedOnTheServer() throws Exception {
        XMPPConnection me = peer("ume");
        XMPPConnection friend = peer("ufr");
        befriend(me, friend);
        String myJid = loggedOut(me);
        MainActivity main = login(myJid.split("@")[0]);
        ProfailActivitynew profile = openProfile(main);
        assertEquals(myJid.split("@")[0], textOf(profile, R.id.profile_settings_username));
        type(profile, R.id.profile_settings_name_row, "Sam Me");
        type(profile, R.id.profile_settings_status_row, "busy writing");
        type(profile, R.id.profile_settings_country_row, "Egypt");
        type(profile, R.id.profile_settings_mail, "sam@mail.example");
        profile.findViewById(R.id.profile_settings_gender_row).performClick();
        // z2 is the option that later comes back as the localized "female" organization.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.z2).performClick();
        profile.findViewById(R.id.profile_settings_birthday_row).performClick();
        // The date picker is shown through posted work, so the looper runs first.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 1990, 2, 5 is 5 March 1990 and is saved as "5:3:1990" in
        // day:month:year order.
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) profile.findViewById(R.id.statuss)).setSelection(1);
        // A picture in the cache directory stands for the image the chooser would return.
        File picture = new File(profile.getCacheDir(), "me.png");
        Files.write(picture.toPath(), ContactProfileTest.PNG);
        profile.findViewById(R.id.avatar_change_button).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Delivers the chosen picture's URI back as if the chooser had returned it.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The avatar is written locally right away, under Constants.PATH and the user's bare JID,
        // before anything is saved.
        assertArrayEquals(ContactProfileTest.PNG, Files.readAllBytes(new File(Constants.PATH + "/" + myJid).toPath()));
        // This menu item sends the status and saves the card; everything typed before it is local
        // until then.
        shadowOf(profile).clickMenuItem(R.id.statuszx);

        waitUntil(() -> {
            // The friend sees the change through roster presence, which is why the setup made them
            // friends.
            Presence p = friend.getRoster().getPresence(myJid);
            return p.getMode() == Presence.Mode.away && "busy writing".equals(p.getStatus());
        });
        assertEquals("away", PreferenceManager.getDefaultSharedPreferences(main).getString("currentMode", null));
        VCard card = new VCard();
        // Reloads the card until it has an avatar, since a saved card can be read before the
        // upload is done.
        waitUntil(() -> {
            card.load(friend, myJid);
            return card.getAvatar() != null;
        });
        assertEquals("Sam Me", card.getNickName());
        assertEquals("Egypt", card.getAddressHomex());
        assertEquals("5:3:1990", card.getField("BDAY"));
        assertEquals(profile.getString(R.string.female), card.getOrganization());
        assertEquals("sam@mail.example", card.getEmailHome());

        // reopened, it shows what was saved; an emptied field keeps the saved value
        profile = openProfile(main);
        assertEquals("Sam Me", textOf(profile, R.id.profile_settings_name_value));
        assertEquals("Egypt", textOf(profile, R.id.profile_settings_country_value));
        assertEquals("busy writing", textOf(profile, R.id.profile_settings_status_message_value));
        assertEquals(1, ((Spinner) profile.findViewById(R.id.statuss)).getSelectedItemPosition());
        // Emptying country and then saving must not clear it on the server; see the check at the
        // end.
        type(profile, R.id.profile_settings_country_row, "");
        type(profile, R.id.profile_settings_name_row, "Samuel");
        shadowOf(profile).clickMenuItem(R.id.statuszx);
        waitUntil(() -> {
            card.load(friend, myJid);
            return "Samuel".equals(card.getNickName());
        });
        // The emptied field kept its saved value.
        assertEquals("Egypt", card.getAddressHomex());
    }

    @Test
    public void switchClosesPrivateChat() throws Exception {
        String myJid = loggedOut(peer("sme"));
        XMPPConnection other = peer("soth");
        PacketCollector replies = other.createPacketCollector(new PacketTypeFilter(Message.class));
        ProfailActivitynew profile = openProfile(login(myJid.split("@")[0]));
        // Turning the switch on stores true under nutmsgz.
        profile.findViewById(R.id.profile_settings_allow_pm_switch).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(profile).getBoolean("nutmsgz", false));

        Message hello = new Message(myJid, Message.Type.chat);
        hello.setBody("hello");
        other.sendPacket(hello);
        // A chat message to the user is answered with a notice while the switch is on; a timeout
        // gives null and fails at the next line.
        Message notice = (Message) replies.nextResult(20000);
        // The notice is recognized by a fixed opening text.
        assertTrue(notice.getBody().startsWith("\u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0627\u0644\u062e\u0627\u0635\u0629 \u0645\u063a\u0644\u0642\u0629"));
        // a client with private chat off answers the same notice back; that one gets no answer
        Message echo = new Message(myJid, Message.Type.chat);
        echo.setSubject(notice.getSubject());
        echo.setBody(notice.getBody());
        other.sendPacket(echo);
        // Waiting three seconds with no reply shows that the notice is not answered again, so two
        // such clients do not loop.
        assertNull(replies.nextResult(3000));
    }

    @Test
    public void tickedBlockedUsersAreUnblocked() throws Exception {
        XMPPConnection me = peer("bme");
        String[] friends = new String[3];
        // Three friends, each blocked below from their chat screen's menu.
        for (int i = 0; i < 3; i++) {
            XMPPConnection friend = peer("bfr" + i);
            befriend(me, friend);
            friends[i] = bare(friend);
        }
        MainActivity main = login(loggedOut(me).split("@")[0]);
        for (String friend : friends) {
            friendRow(main, friend).performClick();
            shadowOf(follow(ActivityChatDetails.class)).clickMenuItem(R.id.block);
        }
        ProfailActivitynew profile = openProfile(main);
        profile.findViewById(R.id.profile_settings_showblockedd).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The blocked list shows all three friends.
        assertEquals(3, list.getListView().getCount());
        list.getListView().getChildAt(0).findViewById(R.id.msg).performClick();
        list.getListView().getChildAt(1).findViewById(R.id.msg).performClick();
        // Asks the adapter for row 2 while reusing the ticked row 0 as the old view; row 2 must
        // come back unticked, so a reused row's check state does not carry over.
        View recycled = list.getListView().getAdapter().getView(2, list.getListView().getChildAt(0), list.getListView());
        assertFalse(((CheckBox) recycled.findViewById(R.id.msg)).isChecked());
        // Only the two ticked users are unblocked.
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The third friend is the only one left blocked, in memory and in the saved preferences.
        assertEquals(1, Global.contactListenerblock.mContactList.size());
        assertEquals(friends[2].split("@")[0], Global.contactListenerblock.mContactList.get(0).jid);
        assertEquals(1, profile.getSharedPreferences("com.MeloDyTalk.block", 0).getAll().size());
    }

    @Test
    public void passwordIsChangedOnTheServer() throws Exception {
        String myName = loggedOut(peer("wme")).split("@")[0];
        openProfile(login(myName)).findViewById(R.id.profile_settings_password_row).performClick();
        DataFormActivity form = follow(DataFormActivity.class);
        // The form builds its fields after an answer arrives, so the test waits for an edit field
        // to exist.
        waitUntil(() -> edit(form.getWindow().getDecorView()) != null);
        edit(form.getWindow().getDecorView()).setText("secret2");
        text(form.getWindow().getDecorView(), form.getString(R.string.ok_a)).performClick();
        // The form closes once the change is done.
        waitUntil(form::isFinishing);
        XMPPConnection again = new XMPPConnection(HOST);
        again.connect();
        // The test passes only if this new connection logs in with the new password.
        again.login(myName, "secret2", "test");
        again.disconnect();
    }

    /**
     * Depth-first search that returns the first EditText; unlike text, it does not check whether
     * the view is shown.
     */
    static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
