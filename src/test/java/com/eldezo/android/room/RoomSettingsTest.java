/*
 * Drives room-owner actions from the room's drawer and checks the result through a guest's own
 * XMPP connection. The actions are setting the subject, submitting the configuration form (first
 * refused, then accepted), clearing the description and inviting a user. Screens are probed by
 * walking the view tree: views collects views of a type depth first, button finds one by its label
 * resource, and field takes the input after a label. finished gives waitUntil a condition that
 * holds once an activity is finishing.
 */
package com.eldezo.android.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.nawrs.DataFormActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import other.melody.ejabberd.Connection;
import other.melody.xmpp.Form;
import other.melody.xmpp.FormField;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.muc.InvitationListener;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.DiscoverInfo;

public class RoomSettingsTest extends RoomCase {

    @Test
    public void ownerChangesTheSubject() throws Exception {
        ActivityChatDetails chat = ownRoom();
        // The guest joins before the change so its MultiUserChat receives the subject the server
        // relays; polling getSubject sees it arrive.
        final MultiUserChat guest = occupant(uniqueName("guest"));
        navItem(chat, R.id.text_with_badge_item_3);
        SubjectActivity subject = follow(SubjectActivity.class);
        // The first EditText in depth-first order is taken as the subject input.
        views(subject.getWindow().getDecorView(), EditText.class).get(0).setText("Tea at five");
        button(subject, R.string.ok_a).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Tea at five".equals(guest.getSubject());
            }
        });
        waitUntil(finished(subject));
    }

    @Test
    public void ownerConfiguresTheRoomAndTheServerRefusesABadForm() throws Exception {
        ActivityChatDetails chat = ownRoom();
        occupant(uniqueName("guest"));
        // This item opens the configuration form in DataFormActivity. The fields come from the
        // server, so the test waits for a known label before touching any of them.
        navItem(chat, R.id.text_with_badge_item_1);
        final DataFormActivity form = follow(DataFormActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return field(form, "Make room moderated") != null;
            }
        });
        ((CheckBox) field(form, "Make room password protected")).setChecked(true);
        button(form, R.string.ok_a).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns a missing toast's null text into "null", so the check is
                // simply false instead of throwing.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not-acceptable");
            }
        });
        assertFalse(form.isFinishing());

        ((CheckBox) field(form, "Make room password protected")).setChecked(false);
        ((CheckBox) field(form, "Make room moderated")).setChecked(true);
        ((EditText) field(form, "Room title")).setText("Book club");
        button(form, R.string.ok_a).performClick();
        waitUntil(finished(form));
        // Both checks go through the guest's connection: moderation comes from the room info, and
        // the title from the name of the first disco identity.
        assertTrue(MultiUserChat.getRoomInfo(guestConnection, room).isModerated());
        assertEquals("Book club", ServiceDiscoveryManager.getInstanceFor(guestConnection).discoverInfo(room).getIdentities().next().getName());
    }

    @Test
    public void ownerEmptiesTheRoomDescription() throws Exception {
        ActivityChatDetails chat = ownRoom();
        occupant(uniqueName("guest"));
        // The same room gets a description and then has it cleared, and the form is reopened each
        // time, so the second pass checks that an empty value replaces a set one.
        for (String description : new String[]{"Tea club", ""}) {
            navItem(chat, R.id.text_with_badge_item_1);
            final DataFormActivity form = follow(DataFormActivity.class);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return field(form, "Room description") != null;
                }
            });
            ((EditText) field(form, "Room description")).setText(description);
            button(form, R.string.ok_a).performClick();
            waitUntil(finished(form));
            DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(guestConnection).discoverInfo(room);
            FormField read = Form.getFormFrom(info).getField("muc#roominfo_description");
            // An emptied description can come back as a field with no values, which counts as ""
            // here.
            assertEquals(description, read.getValues().hasNext() ? read.getValues().next() : "");
        }
    }

    @Test
    public void ownerInvitesAUserByName() throws Exception {
        final ActivityChatDetails chat = ownRoom();
        final String friend = uniqueName("friend");
        final List<String> invited = new ArrayList<>();
        // Registered before the invite is sent, the listener records the room JID of every
        // invitation the friend receives.
        MultiUserChat.addInvitationListener(newUser(friend, "secret2"), new InvitationListener() {
            public void invitationReceived(Connection c, String to, String from, String reason, String pw, other.melody.ejabberd.packet.Message m) {
                invited.add(to);
            }
        });
        navItem(chat, R.id.text_with_badge_item_4);
        // Confirming the invite dialog with its input left empty is expected to give the
        // Noinformationavailable toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getString(R.string.Noinformationavailable).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        navItem(chat, R.id.text_with_badge_item_4);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The friend's plain user name, not a JID, goes into the dialog's first EditText.
        views(ask.getWindow().getDecorView(), EditText.class).get(0).setText(friend);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return invited.contains(room);
            }
        });
    }

    private static Callable<Boolean> finished(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    /**
     * Returns the first button in tree order whose text equals the resource string, or null when
     * none does.
     */
    private static Button button(Activity a, int text) {
        for (Button b : views(a.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(a.getString(text))) return b;
        }
        return null;
    }

    /** The input for a form field: a check box with that label, or the view after the label. */
    private static View field(Activity a, String label) {
        List<View> all = views(a.getWindow().getDecorView(), View.class);
        // The loop stops one short of the end so that all.get(i + 1) exists. Labels match by
        // prefix, and a CheckBox is itself the input because its text is its label. The "next"
        // view is the next one in depth-first order.
        for (int i = 0; i < all.size() - 1; i++) {
            View v = all.get(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) {
                return v instanceof CheckBox ? v : all.get(i + 1);
            }
        }
        return null;
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself is included, and parents come before their children, so the order
        // follows the layout tree.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
