/*
 * Browses XMPP service discovery items for the account in MelodyService.accuntsfull, or lists
 * users found by a directory search. open is the single entry point: it can push the page being
 * left onto the back stack, updates input, node and searching plus the text field, then queries on
 * a worker thread and posts the resulting DiscoItem list to the ListView. onItemClick either opens
 * the tapped entity and node, or, inside the commands node, starts DataFormActivity for that
 * command. onBackPressed pops the stack and reopens the previous page without pushing again.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.DiscoItem;
import com.eldezo.android.adp.DiscoveryAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

/**
 * Service discovery browser (admin menu). Starts at the account's server; tapping an item opens
 * its items, and an item under the ad-hoc commands node opens that command's form. The search
 * button looks the typed name up in the server's user directory.
 */
public class SDiscovery extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Node of the ad-hoc command list; open adds it as an extra item for server-level jids, and
     * onItemClick treats items shown under it as commands.
     */
    private static final String COMMANDS = "http://jabber.org/protocol/commands";
    /**
     * The jid or search text of the page now shown; the result callback in open compares against
     * it to drop results from an older request.
     */
    public String input = "";
    private String node;
    private boolean searching;
    /**
     * Each entry is {input, node, mode}, where mode is "" for a search and null for a browse, so
     * onBackPressed restores the mode with prev[2] != null.
     */
    private final Deque<String[]> back = new ArrayDeque<>();
    private EditText edit;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        edit = new EditText(this);
        edit.setSingleLine();
        edit.setImeOptions(EditorInfo.IME_ACTION_GO);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action browses the typed jid rather than searching it, and
                // remembers the current page for back.
                open(v.getText().toString().trim(), null, false, true);
                return true;
            }
        });
        Button find = new Button(this);
        find.setText(R.string.menu_search);
        find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(edit.getText().toString().trim(), null, true, true);
            }
        });
        list = new ListView(this);
        list.setOnItemClickListener(this);
        root.addView(edit);
        root.addView(find);
        // Width -1 (MATCH_PARENT), height 0 and weight 1 make the list fill the space left under
        // the field and the button.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        // The first page is the account's server domain, and it is not pushed, so back from it
        // with an empty stack closes the activity.
        open(StringUtils.parseServer(MelodyService.accuntsfull), null, false, false);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DiscoItem item = (DiscoItem) parent.getItemAtPosition(position);
        // Only items carrying a node while the commands list is shown are run as commands; every
        // other tap browses deeper.
        if (COMMANDS.equals(node) && item.getNode() != null) {
            Intent i = new Intent(this, DataFormActivity.class);
            i.putExtra("account", MelodyService.accuntsfull);
            i.putExtra("comndx", true);
            i.putExtra("jid", item.getJid());
            i.putExtra("node", item.getNode());
            startActivity(i);
        } else {
            open(item.getJid(), item.getNode(), false, true);
        }
    }

    @Override
    public void onBackPressed() {
        if (back.isEmpty()) super.onBackPressed();
        else {
            String[] prev = back.pop();
            // remember is false here; pushing the page being left would make back bounce between
            // the same two pages.
            open(prev[0], prev[1], prev[2] != null, false);
        }
    }

    // jid is the entity to browse, or the name to look up when search is set
    private void open(final String jid, final String newNode, final boolean search, boolean remember) {
        // Empty text is ignored, so an empty field neither clears the list nor adds history.
        if (jid.length() == 0) return;
        // The saved state is the page being left, captured before the assignments below overwrite
        // input, node and searching.
        if (remember) back.push(new String[]{input, node, searching ? "" : null});
        input = jid;
        node = newNode;
        searching = search;
        edit.setText(jid);
        new Thread() {
            public void run() {
                final List<DiscoItem> items = new ArrayList<>();
                String error = null;
                try {
                    XMPPConnection conn = MelodyService.getInstance().getConnection(MelodyService.accuntsfull);
                    if (search) {
                        for (String user : DiscoveryAdapter.getUserListBySearch(conn, jid)) {
                            items.add(new DiscoItem(user, null, user));
                        }
                    } else {
                        DiscoverItems result = ServiceDiscoveryManager.getInstanceFor(conn).discoverItems(jid, newNode);
                        for (Iterator<DiscoverItems.Item> it = result.getItems(); it.hasNext(); ) {
                            DiscoverItems.Item i = it.next();
                            items.add(new DiscoItem(i.getEntityID(), i.getNode(), i.getName()));
                        }
                        // A jid with no local part and no node, such as a server, gets the
                        // commands node as an extra item, so opening it lists its items plus one
                        // entry that browses its ad-hoc commands.
                        if (newNode == null && StringUtils.parseName(jid).length() == 0) {
                            items.add(new DiscoItem(jid, COMMANDS, COMMANDS));
                        }
                    }
                } catch (Exception e) {
                    // String.valueOf keeps message non-null even when the exception has no
                    // message, so every failure is toasted.
                    error = String.valueOf(e.getMessage());
                }
                final String message = error;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Drops a superseded result: if another jid was opened meanwhile, input no
                        // longer equals this jid.
                        if (!jid.equals(input)) return;
                        // On failure the adapter still gets the items gathered before the
                        // exception, possibly none, and the error is then toasted.
                        list.setAdapter(new DiscoveryAdapter(SDiscovery.this, items));
                        if (message != null) Toast.makeText(SDiscovery.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}
