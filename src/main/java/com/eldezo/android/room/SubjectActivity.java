/*
 * Lets the user edit a joined room's subject. onCreate finds the MultiUserChat from the "account"
 * and "jid" extras, fills a multi-line field with the current subject, and the OK button passes
 * the field's text to save. save calls changeSubject on a worker thread; on success it toasts and
 * closes the activity, on failure it toasts the message and keeps the screen open for another try.
 */
package com.eldezo.android.room;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.nawrs.MelodyService;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;

// Shows and changes the subject of a joined room (extras "account" and "jid").
public class SubjectActivity extends Activity {
    private MultiUserChat muc;
    private EditText subject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String room = getIntent().getStringExtra("jid");
        muc = MelodyService.getInstance().getConferencesHash(getIntent().getStringExtra("account")).get(room);
        // When the room is not joined the activity closes before any view is built, and the return
        // keeps the rest of onCreate from using a null muc.
        if (muc == null) {
            Toast.makeText(this, R.string.Roomnotavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(StringUtils.parseName(room));
        // 16 dp of padding converted to pixels: on a screen with density 2.0 this is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        subject = new EditText(this);
        subject.setMinLines(3);
        subject.setText(muc.getSubject());
        Button save = new Button(this);
        save.setText(R.string.ok_a);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is sent untrimmed and exactly as typed, and an empty field is sent too.
                save(subject.getText().toString());
            }
        });
        root.addView(subject);
        root.addView(save);
        setContentView(root);
    }

    private void save(final String text) {
        new Thread() {
            public void run() {
                String error = null;
                try {
                    muc.changeSubject(text);
                } catch (Exception e) {
                    // String.valueOf keeps message non-null for exceptions without a message, so a
                    // failure never closes the screen.
                    error = String.valueOf(e.getMessage());
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (message == null) {
                            Toast.makeText(SubjectActivity.this, R.string.edited, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(SubjectActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }
}
