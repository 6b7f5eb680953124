/*
 * Static helpers build three dialogs that add, edit and delete chat rooms, and one helper looks up
 * the enabled account's jid. Each dialog inflates its own layout, wires a positive button and a
 * close button, and cancels itself before acting on valid input. Room data lives in the room list
 * held by Global.contactListenerroom and in per-room keys of the private SharedPreferences file
 * "com.MeloDyTalk.chatr". Adding a room also puts a room-type contact in Global.contactListener.
 * Every completed action ends by sending an event through Global.eventListener.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.talk.Global;

import java.util.Map;
import java.util.Set;

public class RoomDialog {

    /**
     * Shared singleton reference; getAccount fetches its own local copy from getInstance instead
     * of using this field.
     */
    static final MelodyService service = MelodyService.getInstance();

    /**
     * Queries the account table for rows whose enabled column is '1' and returns the trimmed "jid"
     * of the first row. It returns null when the cursor is null or has no rows. No sort order is
     * passed, so with several enabled accounts the provider's default order decides which one is
     * returned.
     */
    public static String getAccount() {
        MelodyService service = MelodyService.getInstance();
        String account = null;

        ContentResolver cr = service.getContentResolver();
        Cursor cursor = cr.query(MelodyProvider.ACCOUNT_URI, null,
                "enabled = '1'",
                null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                account = cursor.getString(cursor
                        .getColumnIndex("jid"))
                        .trim();
            }

            // The cursor is closed on both the empty and the non-empty path.
            cursor.close();
        }
        return account;
    }

	/**
	 * A valid name becomes a full room jid by appending the fixed conference-domain suffix, so
	 * "lobby" is stored as "lobby" plus that suffix. The room's nick defaults to the bare name.
	 */
	public static void AddDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.add_room_dialog,
                (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

        final EditText groupEdit = (EditText) layout.findViewById(R.id.room_name);
        // Caps the room name at 100 characters; EditDialog applies the same limit.
        groupEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)});
        groupEdit.setLineSpacing(2f, 1f);

		builder.setView(layout);
		Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
		Button cancelButton   = (Button) layout.findViewById(R.id.close_button);
        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation;

		positiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                // Invalid input sets an error on the field and leaves the dialog open; only valid
                // input reaches the cancel below. A '@' is rejected because the domain part is
                // always appended by the code.
                if (groupEdit.getText().toString().length() < 1) {
                    groupEdit.setError("رجاء اضف اسم الغرفة");
                    groupEdit.setHintTextColor(Color.parseColor("#110F10"));
                } else if (groupEdit.getText().toString().contains("@")) {
                    groupEdit.setError("اسم غرفة خاطئ");
                    groupEdit.setHintTextColor(Color.parseColor("#110F10"));
                } else {
                    dialog.cancel();
                    String output = groupEdit.getText().toString();
                    if (output.length() > 0) {
                        // A room is added only when the room list has no entry for this full jid;
                        // otherwise a toast is shown and nothing is stored.
                        Groupx obj = Global.contactListenerroom.getContact(
                            output + "@conference.chat.example");
                        if (obj == null) {
                            obj = new Groupx();

                            obj.room = output+ "@conference.chat.example";

                            obj.nick = output;
                            Global.contactListenerroom.addContact(obj);

                            // The general contact list is checked separately, so a room already
                            // present there is not added to it a second time, even when the room
                            // list lacked it.
                            if (Global.contactListener.getContact(
                                    output + "@conference.chat.example") == null) {
                                Contact roomContact = new Contact();
                                roomContact.jid = output + "@conference.chat.example";
                                roomContact.type = Contact.Type.room;
                                roomContact.name = output + "@conference.chat.example";
                                Global.contactListener.addContact(roomContact);
                            }
                            Bundle b = new Bundle();

                            // Event 924 carries the new room's full jid under the key "jid".
                            b.putString("jid", output + "@conference.chat.example");
                            Global.eventListener.sendEvent(924, "CONTACT_REMOVED", b, null);
                        } else {
                            Toast.makeText(activity, "هذه الغرفة موجودة مسبقا",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                dialog.cancel();
            }
		});
		dialog.show();
	}

    /**
     * Prefills the name and nick fields from the given room; only the nick and the autojoin
     * checkbox are saved. The room keeps its original jid, contact.room, whatever is typed in the
     * name field.
     */
    public static void EditDialog(final Activity activity,final Groupx contact) {
        if (contact == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.edit_room_dialog,
                (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

        final EditText passEdit = (EditText) layout.findViewById(R.id.pass);
        passEdit.setText("");

        final EditText groupEdit = (EditText) layout.findViewById(R.id.room_name);
        groupEdit.setText(contact.room.replaceAll("@conference.chat.example", ""));

        final EditText nickEdit = (EditText) layout.findViewById(R.id.nick_name);
        // replaceAll takes a regular expression, where '.' matches any character, so the pattern
        // removes any text of the form "chat" + one character + "example".
        nickEdit.setText(contact.nick.replaceAll("chat.example", "").toString());

        final CheckBox autojoin = (CheckBox) layout.findViewById(R.id.auto_join);

        groupEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(100)});

        builder.setView(layout);
        Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
        Button cancelButton = (Button) layout.findViewById(R.id.close_button);
        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation;

        positiveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String room = contact.room;
                String nick = nickEdit.getText().toString();
                passEdit.getText().toString();

                if (groupEdit.getText().toString().length() < 1) {
                    groupEdit.setError("رجاء اضف اسم الغرفة");
                    groupEdit.setHintTextColor(Color.parseColor("#110F10"));
                } else if (groupEdit.getText().toString().contains("@")) {
                    groupEdit.setError("اسم غرفة خاطئ");
                    groupEdit.setHintTextColor(Color.parseColor("#110F10"));
                } else {
                    dialog.cancel();
                    String roomName = groupEdit.getText().toString();
                    // The check is a substring test. If the old name is "lobby", typing "lobby2"
                    // passes silently while "lob" shows the toast. Either way, processing
                    // continues using contact.room.
                    if (!roomName.contains(contact.room.replaceAll("@conference.chat.example", ""))){
                        Toast.makeText(activity, "لا يمكن تعديل اسم الغرفة في وضع التعديل", Toast.LENGTH_LONG).show();
                    }
                    // Lookup uses the original jid, so the new nick is written to the existing
                    // room entry.
                    Groupx obj = Global.contactListenerroom.getContact(room);
                    if (obj != null) {
                        obj.nick = nick;
                    }
                    Global.contactListenerroom.updateContact(obj);

                    String account = getAccount();
                    if (nick.length() <= 0 && account != null) {
                        nick = account.replaceAll("@service.example", "").toString();
                    }

                    SharedPreferences settings = activity.getSharedPreferences(
                            "com.MeloDyTalk.chatr", activity.MODE_PRIVATE);
                    Map<String, ?> prefs = settings.getAll();

                    Set<String> keys = prefs.keySet();
                    // Preferences are written only when some stored key contains "nick_" + room,
                    // so a room with no saved nick gets no nick or autojoin entry. Each matching
                    // key repeats the same write.
                    for (String key: keys) {
                        if (key.contains("nick_" + contact.room)) {
                            SharedPreferences.Editor e = settings.edit();
                            e.putString("nick_" + contact.room, nick);
                            e.putBoolean("autojoin_" + contact.room, autojoin.isChecked());
                            e.apply();
                        }
                    }

                    Bundle b = new Bundle();
                    // Event 923 is sent with an empty "jid" value.
                    b.putString("jid", "");
                    Global.eventListener.sendEvent(923, "KJKJ", b, null);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shows the room name without its conference suffix and, on confirm, removes the room's
     * "room_", "nick_" and "password_" preference keys before taking it out of the room list.
     */
    public static void DelDialog(final Activity activity,final Groupx contact) {
        if (contact == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.room_dialog, null);

        TextView txt = (TextView) layout.findViewById(R.id.message);
        txt.setText(contact.room.replaceAll("@conference.chat.example", ""));

        builder.setView(layout);
        Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
        Button cancelButton = (Button) layout.findViewById(R.id.close_button);
        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation_2;

        positiveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                try {
                    SharedPreferences settings = activity.getSharedPreferences(
                            "com.MeloDyTalk.chatr", activity.MODE_PRIVATE);

                    Map<String, ?> prefs = settings.getAll();
                    Set<String> keys = prefs.keySet();
                    // The same three removals are queued once per stored key; after the first
                    // apply the later passes change nothing. If the file holds no keys, the loop
                    // body never runs and no key is removed.
                    for (String key: keys) {
                        SharedPreferences.Editor e = settings.edit();
                        e.remove("room_" + contact.room);
                        e.remove("nick_" + contact.room);
                        e.remove("password_" + contact.room);
                        e.apply();
                    }
                } catch (Exception e) {}
                // The entry is looked up again by contact.room rather than using the passed object
                // directly.
                Groupx obj = Global.contactListenerroom.getContact(contact.room);
                Global.contactListenerroom.removeContact(obj);
                Bundle b = new Bundle();
                Global.eventListener.sendEvent(923, "KJKJ", b, null);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
