/*
 * Shows a data form, lets the user fill it and sends it back, all through one screen built in
 * code. onCreate picks the backend from the extras and records it in muc, command or accounts plus
 * password. A background Step then loads the form. show turns each field into a view stored by
 * variable name. submit reads those views and hands the values to the same backend through a
 * second Step. A Step that returns a form shows it; one that returns null reports success and
 * closes. submit does nothing until a form has been shown.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import other.melody.ejabberd.AccountManager;
import other.melody.ejabberd.XMPPConnection;
import other.melody.xmpp.Form;
import other.melody.xmpp.FormField;
import other.melody.xmpp.commands.AdHocCommandManager;
import other.melody.xmpp.commands.AdHocCommandNote;
import other.melody.xmpp.commands.RemoteCommand;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Fills and submits a data form. The extras choose the form: "muc" with "group" is a room's
 * configuration; "comndx" with "jid"/"node" an ad-hoc command (a node ending in "#repassword"
 * changes the account's own password); otherwise "jid" is a server to register an account on,
 * through the connection stored under "account".
 */
public class DataFormActivity extends Activity {
    /**
     * One input view per form variable, in display order: a CheckBox, a Spinner, an EditText, or a
     * LinearLayout of CheckBoxes for multi-select lists.
     */
    private final Map<String, View> inputs = new LinkedHashMap<>();
    /**
     * Option values of each list field, in the same order as the Spinner items or the child
     * CheckBoxes, so a position maps back to its value.
     */
    private final Map<String, List<String>> options = new HashMap<>();
    private LinearLayout box;
    private Form form;
    private MultiUserChat muc;
    private RemoteCommand command;
    private AccountManager accounts;
    /**
     * True when the node asks for the own-password change; accounts is then set as well.
     */
    private boolean password;

    private interface Step {
        /**
         * Runs on a background thread. It returns the next form to show, or null when the exchange
         * is done; a thrown message is shown as a toast.
         */
        Form run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        String account = i.getStringExtra("account");
        String jid = i.getStringExtra("jid");
        String node = i.getStringExtra("node");
        int name = i.getIntExtra("name", 0);
        // Title preference: the "name" string resource, then the JID, then the room name.
        setTitle(name != 0 ? getString(name) : jid != null ? jid : i.getStringExtra("group"));
        // 16 dp in pixels; at density 2.0 this is 32.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        Button ok = new Button(this);
        ok.setText(R.string.ok_a);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel_a);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(box);
        root.addView(ok);
        root.addView(cancel);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // May be a connection that has already closed (see MelodyService.getConnection); the steps
        // then fail and show the error.
        XMPPConnection conn = MelodyService.getInstance().getConnection(account);
        if (conn == null) {
            Toast.makeText(this, R.string.Noconnectioncurrentlyavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Checks run in this order, so a "#repassword" node wins over "comndx": comndx plus node
        // "x#repassword" changes the password and runs no command.
        if (i.getBooleanExtra("muc", false)) {
            // If the room is not in the account's table, muc stays null. With no command or
            // accounts set, the load step then throws the Roomnotavailable message.
            muc = MelodyService.getInstance().getConferencesHash(account).get(i.getStringExtra("group"));
        } else if (node != null && node.endsWith("#repassword")) {
            password = true;
            accounts = new AccountManager(conn);
        } else if (i.getBooleanExtra("comndx", false)) {
            command = AdHocCommandManager.getAddHocCommandsManager(conn).getRemoteCommand(jid, node);
        } else {
            accounts = new AccountManager(conn);
        }
        run(new Step() {
            public Form run() throws Exception {
                if (muc != null) return muc.getConfigurationForm();
                if (command != null) {
                    command.execute();
                    return command.getForm();
                }
                if (accounts == null) throw new Exception(getString(R.string.Roomnotavailable));
                Form f = new Form(Form.TYPE_FORM);
                // A password change shows only a masked "password" field. Registration shows one
                // text field per attribute the server lists.
                Collection<String> names = password ? Collections.singletonList("password") : accounts.getAccountAttributes();
                for (String n : names) {
                    FormField field = new FormField(n);
                    field.setType(n.equals("password") ? FormField.TYPE_TEXT_PRIVATE : FormField.TYPE_TEXT_SINGLE);
                    field.setLabel(n);
                    f.addField(field);
                }
                return f;
            }
        });
    }

    // Runs a network step off the UI thread; a returned form is shown, null closes the screen.
    private void run(final Step step) {
        new Thread() {
            public void run() {
                Form result = null;
                String error = null;
                try {
                    result = step.run();
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null", so any failure counts as an
                    // error and keeps the screen open.
                    error = String.valueOf(e.getMessage());
                }
                final Form shown = result;
                final String message = error;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On error the toast is shown and any form already on screen stays, so the
                        // user can retry.
                        if (message != null) {
                            Toast.makeText(DataFormActivity.this, message, Toast.LENGTH_LONG).show();
                        } else if (shown != null) {
                            show(shown);
                        } else {
                            // No error and no form means success: confirm, return RESULT_OK and
                            // close.
                            Toast.makeText(DataFormActivity.this, R.string.edited, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }
        }.start();
    }

    private void show(Form f) {
        form = f;
        // Clears the views and maps of any earlier form first, since a command can answer with a
        // follow-up form.
        box.removeAllViews();
        inputs.clear();
        options.clear();
        label(f.getTitle());
        label(f.getInstructions());
        if (command != null) {
            // Command notes are shown as plain text above the fields.
            for (AdHocCommandNote note : command.getNotes()) label(note.getValue());
        }
        for (Iterator<FormField> it = f.getFields(); it.hasNext(); ) addField(it.next());
    }

    private void addField(FormField f) {
        // A field without a type is treated as single-line text.
        String type = f.getType() == null ? FormField.TYPE_TEXT_SINGLE : f.getType();
        String var = f.getVariable();
        List<String> values = new ArrayList<>();
        for (Iterator<String> it = f.getValues(); it.hasNext(); ) values.add(it.next());
        // Hidden fields get no view, so they never enter inputs and submit sets no answer for
        // them.
        if (FormField.TYPE_HIDDEN.equals(type)) return;
        // Fixed fields and fields without a variable are text only; multiple values go on separate
        // lines.
        if (FormField.TYPE_FIXED.equals(type) || var == null) {
            label(TextUtils.join("\n", values));
            return;
        }
        String text = f.getLabel() != null ? f.getLabel() : var;
        if (FormField.TYPE_BOOLEAN.equals(type)) {
            CheckBox c = new CheckBox(this);
            c.setText(text);
            // Checked when the stored value is "1" or "true"; anything else, or no value, leaves
            // it unchecked.
            c.setChecked(values.contains("1") || values.contains("true"));
            add(var, c);
            return;
        }
        // Required fields get " *" after their label.
        label(f.isRequired() ? text + " *" : text);
        boolean single = FormField.TYPE_LIST_SINGLE.equals(type);
        if (single || FormField.TYPE_LIST_MULTI.equals(type)) {
            List<String> keys = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Iterator<FormField.Option> it = f.getOptions(); it.hasNext(); ) {
                FormField.Option o = it.next();
                keys.add(o.getValue());
                // An option without a label shows its value instead.
                labels.add(o.getLabel() != null ? o.getLabel() : o.getValue());
            }
            options.put(var, keys);
            if (single) {
                Spinner s = new Spinner(this);
                s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels));
                // An unknown current value selects the first option: keys [a, b] with value "c"
                // give indexOf -1, so 0.
                if (!values.isEmpty()) s.setSelection(Math.max(0, keys.indexOf(values.get(0))));
                add(var, s);
            } else {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.VERTICAL);
                // One CheckBox per option, added in key order. read depends on child i matching
                // keys[i].
                for (int i = 0; i < keys.size(); i++) {
                    CheckBox c = new CheckBox(this);
                    c.setText(labels.get(i));
                    c.setChecked(values.contains(keys.get(i)));
                    l.addView(c);
                }
                add(var, l);
            }
            return;
        }
        EditText e = new EditText(this);
        e.setText(TextUtils.join("\n", values));
        // Multi-line kinds keep one value per line and start two lines tall; other text fields are
        // forced to a single line.
        if (FormField.TYPE_TEXT_MULTI.equals(type) || FormField.TYPE_JID_MULTI.equals(type)) e.setMinLines(2);
        else e.setSingleLine();
        if (FormField.TYPE_TEXT_PRIVATE.equals(type)) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        add(var, e);
    }

    private void submit() {
        // Does nothing until the first form has been shown.
        if (form == null) return;
        // A result form has nothing to send; OK just closes it.
        if (Form.TYPE_RESULT.equals(form.getType())) {
            finish();
            return;
        }
        // An answer form is built only for room configuration and commands. The account paths
        // collect plain first values instead.
        final Form answer = accounts == null ? form.createAnswerForm() : null;
        final Map<String, String> plain = new HashMap<>();
        for (Map.Entry<String, View> e : inputs.entrySet()) {
            String var = e.getKey();
            List<String> values = read(var, e.getValue());
            if (answer == null) {
                // Only the first value of each field is kept, or "" when it is empty.
                plain.put(var, values.isEmpty() ? "" : values.get(0));
                continue;
            }
            // Every key in inputs came from a field of this form, so getField finds it here.
            String type = form.getField(var).getType();
            // A value that setAnswer rejects is skipped, so the remaining fields are still sent.
            try {
                // read gives "1" for a checked box, so this sends true or false.
                if (FormField.TYPE_BOOLEAN.equals(type)) answer.setAnswer(var, values.contains("1"));
                else if (type != null && (type.startsWith("list-") || type.endsWith("-multi"))) answer.setAnswer(var, values);
                else answer.setAnswer(var, values.isEmpty() ? "" : values.get(0));
            } catch (IllegalArgumentException ignored) {
            }
        }
        run(new Step() {
            public Form run() throws Exception {
                if (muc != null) {
                    muc.sendConfigurationForm(answer);
                } else if (command != null) {
                    command.complete(answer);
                    Form result = command.getForm();
                    // A command's reply form is shown only if it has fields; otherwise the run
                    // counts as done.
                    if (result != null && result.getFields().hasNext()) return result;
                } else if (password) {
                    accounts.changePassword(plain.get("password"));
                } else {
                    // username and password are taken out, so only the remaining fields go as
                    // extra attributes.
                    String user = plain.remove("username");
                    String pass = plain.remove("password");
                    accounts.createAccount(user, pass, plain);
                }
                return null;
            }
        });
    }

    private List<String> read(String var, View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof CheckBox) {
            out.add(((CheckBox) v).isChecked() ? "1" : "0");
        } else if (v instanceof Spinner) {
            int pos = ((Spinner) v).getSelectedItemPosition();
            // The position is range-checked, so an empty or unselected spinner sends no value.
            if (pos >= 0 && pos < options.get(var).size()) out.add(options.get(var).get(pos));
        } else if (v instanceof EditText) {
            String text = ((EditText) v).getText().toString().trim();
            // Trimmed text split by line; an empty box gives an empty list, not [""].
            if (text.length() > 0) out.addAll(Arrays.asList(text.split("\n")));
        } else {
            // Anything else is a multi-select container; each checked child adds its option value.
            LinearLayout l = (LinearLayout) v;
            for (int i = 0; i < l.getChildCount(); i++) {
                if (((CheckBox) l.getChildAt(i)).isChecked()) out.add(options.get(var).get(i));
            }
        }
        return out;
    }

    private void add(String var, View v) {
        inputs.put(var, v);
        box.addView(v);
    }

    private void label(String text) {
        // Empty titles, instructions and notes add no view.
        if (text == null || text.length() == 0) return;
        TextView t = new TextView(this);
        t.setText(text);
        box.addView(t);
    }
}
