/*
 * Builds room moderation dialogs that each collect one line of text and apply it to a
 * MultiUserChat, as an invitation target, a kick reason or a ban reason. Each public method passes
 * a title, a hint and an Action callback to ask. ask shows the dialog, trims the input on OK and
 * runs the callback on a new thread. Any exception the callback throws becomes the text of a long
 * toast, and success shows the edited string as a short toast; both toasts are posted back to the
 * UI thread.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.eldezo.R;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;

// Room moderation dialogs: invite a user, kick a nick, ban a real jid (with an optional reason).
public class RoomDialogSeting {

    /**
     * The work to run with the trimmed dialog text; throwing reports the exception's message to
     * the user instead of the success toast.
     */
    private interface Action {
        void run(String text) throws Exception;
    }

    public static void inviteDialog(final Activity a, final String account, final String room) {
        final String server = StringUtils.parseServer(account);
        ask(a, StringUtils.parseName(room), "user@" + server, new Action() {
            public void run(String text) throws Exception {
                // The room is looked up when OK is pressed, not when the dialog opens, so a room
                // left in the meantime is reported as not available.
                MultiUserChat muc = MelodyService.getInstance().getConferencesHash(account).get(room);
                if (muc == null) throw new Exception(a.getString(R.string.Roomnotavailable));
                if (text.length() == 0) throw new Exception(a.getString(R.string.Noinformationavailable));
                // A bare name gets the account's server appended, so the input bob becomes bob@
                // followed by the account's server, while any input containing @ is invited as
                // typed.
                muc.invite(text.contains("@") ? text : text + "@" + server, "");
            }
        });
    }

    public static void kickDialog(final Activity a, final MultiUserChat muc, final String nick) {
        ask(a, a.getString(R.string.Kick) + " " + nick, "", new Action() {
            public void run(String reason) throws Exception {
                // ask trims the input and never passes null, so an empty field kicks with the
                // empty string as the reason.
                muc.kickParticipant(nick, reason);
            }
        });
    }

    public static void banDialog(final Activity a, final MultiUserChat muc, final String jid) {
        // The ban targets the bare address, so any resource on jid is dropped, and the dialog
        // title shows that bare form too.
        final String bare = StringUtils.parseBareAddress(jid);
        ask(a, a.getString(R.string.Ban) + " " + bare, "", new Action() {
            public void run(String reason) throws Exception {
                muc.banUser(bare, reason);
            }
        });
    }

    // One text field; OK runs the action off the UI thread and toasts the outcome.
    private static void ask(final Activity a, String title, String hint, final Action action) {
        final EditText input = new EditText(a);
        input.setSingleLine();
        input.setHint(hint);
        new AlertDialog.Builder(a).setTitle(title).setView(input)
                .setNegativeButton(R.string.cancel_a, null)
                .setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read on the UI thread before the worker starts, because the
                        // EditText must not be touched from the background thread.
                        final String text = input.getText().toString().trim();
                        new Thread() {
                            public void run() {
                                String error = null;
                                try {
                                    action.run(text);
                                } catch (Exception e) {
                                    // String.valueOf turns a null exception message into the text
                                    // "null", so message is non-null whenever the action failed
                                    // and null only on success.
                                    error = String.valueOf(e.getMessage());
                                }
                                final String message = error;
                                a.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (message == null) Toast.makeText(a, R.string.edited, Toast.LENGTH_SHORT).show();
                                        else Toast.makeText(a, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }.start();
                    }
                }).show();
    }
}
