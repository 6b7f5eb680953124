/*
 * A fragment showing the contact list in a RecyclerView. A tap opens a chat, and the item menu
 * offers chat, profile, block and delete. Adding and deleting update Global.contactListener at
 * once, then announce the change through Global.eventListener with a jid bundle. onEvent reacts to
 * those event numbers by re-running the adapter filter with the toolbar's current search text. The
 * static adapter and the public static addDialog are reachable without an instance.
 */
package com.eldezo.android.MemberAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.Block;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.MemberAdapter.profail.PageProfailShow;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.EventObserver;
import com.eldezo.android.talk.Global;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.RosterPacket;
import other.melody.ejabberd.util.StringUtils;

/**
 * The friends tab: Global.contactListener's contacts, requests and invitations in a
 * ChatsListAdapter, refreshed on contact events (2 and 266).
 */
public class Member extends Fragment implements EventObserver {
    /**
     * Static, set in onCreateView and read by onEvent; it is null until the first view is created.
     */
    public static ChatsListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ChatsListAdapter(getActivity(), Global.contactListener.mContactList);
        mAdapter.setOnItemClickListener(new ChatsListAdapter.OnItemClickListener() {
            public void onItemClick(View view, Contact contact, int pos) {
                openChat(contact);
            }
        });
        mAdapter.setOnMoreButtonClickListener(new ChatsListAdapter.OnMoreButtonClickListener() {
            public void onItemClick(View view, Contact contact, int itemId) {
                more(contact, itemId);
            }
        });
        list.setAdapter(mAdapter);
        // The observer is removed in onDestroyView, so events never reach a fragment without a
        // view.
        Global.eventListener.addObserver(this, 1100);
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Global.eventListener.removeObserver(this);
    }

    @Override
    public void onEvent(int event, String name, Bundle args, ChatsDetails details) {
        final Activity a = getActivity();
        // Events can arrive off the main thread, and getActivity is null once the fragment is
        // detached, so both are handled before the list is touched.
        if ((event == 2 || event == 266) && a != null) {
            a.runOnUiThread(new Runnable() {
                public void run() {
                    // Filtering again with the current query refreshes the list while keeping an
                    // active search applied.
                    if (mAdapter != null) mAdapter.getFilter().filter(query(a));
                }
            });
        }
    }

    // The query in the main screen's search box, which the list stays filtered by.
    private static CharSequence query(Activity a) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar);
        // A missing toolbar or search item yields an empty query, which shows the full list.
        MenuItem search = bar == null ? null : bar.getMenu().findItem(R.id.action_searchv);
        return search == null ? "" : ((SearchView) search.getActionView()).getQuery();
    }

    private void openChat(Contact contact) {
        Intent i = new Intent(getActivity(), ActivityChatDetails.class);
        // The Contact travels inside the Intent, so it must stay Serializable or Parcelable.
        i.putExtra(ActivityChatDetails.KEY_FRIEND, contact);
        i.putExtra("jid", contact.jid);
        startActivity(i);
    }

    private void more(Contact contact, int itemId) {
        if (itemId == R.id.action_chat) {
            openChat(contact);
        } else if (itemId == R.id.action_profile) {
            Intent i = new Intent(getActivity(), PageProfailShow.class);
            i.putExtra("jid", contact.jid);
            startActivity(i);
        } else if (itemId == R.id.action_block) {
            block(contact.jid);
        } else if (itemId == R.id.action_delete) {
            remove(contact);
        }
    }

    // Toggles the block of a contact, by local part, as the chat screen's menu does.
    private void block(String jid) {
        // Blocking uses the local part only, so contacts with the same name on different servers
        // share one block.
        String name = StringUtils.parseName(jid);
        SharedPreferences.Editor pref = getActivity().getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE).edit();
        Block b = Global.contactListenerblock.getContact(name);
        if (b == null) {
            b = new Block();
            b.jid = name;
            Global.contactListenerblock.addContact(b);
            // The "jid_" key is the one ContactListenerBlock reads back at startup.
            pref.putString("jid_" + name, name);
        } else {
            Global.contactListenerblock.removeContact(b);
            pref.remove("jid_" + name);
        }
        // apply writes the preferences in the background; the in-memory list is already updated.
        pref.apply();
        Toast.makeText(getActivity(), R.string.edited, Toast.LENGTH_SHORT).show();
    }

    // Removing the roster item also ends both subscriptions on the server.
    private void remove(Contact contact) {
        MelodyService service = MelodyService.getInstance();
        // Without an authenticated connection nothing changes, locally or on the server.
        if (!service.isAuthenticated()) {
            Toast.makeText(getActivity(), R.string.Noconnectioncurrentlyavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(contact.jid, null);
        item.setItemType(RosterPacket.ItemType.remove);
        packet.addRosterItem(item);
        service.sendPacket(MelodyService.accuntsfull, packet);
        // The local list changes at once, without waiting for the server's answer.
        Global.contactListener.removeContact(contact);
        // Event 266 makes onEvent refresh this list.
        sendUpdate(266, contact.jid);
    }

    // The add-friend dialog; word pre-fills the address (a bare name gets the account's server).
    public static void addDialog(final Activity activity, String word) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        // The hint shows the account's own server as the default domain.
        input.setHint("user@" + StringUtils.parseServer(MelodyService.accuntsfull));
        if (word != null) input.setText(word);
        new AlertDialog.Builder(activity).setView(input)
                .setNegativeButton(R.string.cancel_a, null)
                .setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is trimmed and lowercased before checks, so case variants
                        // count as the same address.
                        addFriend(activity, input.getText().toString().trim().toLowerCase());
                    }
                }).show();
    }

    private static void addFriend(Activity activity, String jid) {
        // Input shorter than two characters is dropped silently.
        if (jid.length() < 2) return;
        // A bare name gets the account's server, e.g. "user" becomes "user@" followed by that
        // server.
        if (!jid.contains("@")) jid += "@" + StringUtils.parseServer(MelodyService.accuntsfull);
        MelodyService service = MelodyService.getInstance();
        if (!service.isAuthenticated()) {
            Toast.makeText(activity, R.string.Noconnectioncurrentlyavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        Roster roster = service.getRoster(MelodyService.accuntsfull);
        // Both the server roster and the local list are checked, so a contact already present in
        // either one is not added twice.
        if ((roster != null && roster.getEntry(jid) != null) || Global.contactListener.getContact(jid) != null) {
            Toast.makeText(activity, R.string.Thepersonyouhavepreviouslyadded, Toast.LENGTH_SHORT).show();
            return;
        }
        service.addContact(MelodyService.accuntsfull, jid, "", "");
        // A local row with subscription "none" and the "new addition" text appears before any
        // server reply.
        Contact contact = new Contact();
        contact.subscription = "none";
        contact.jid = jid;
        contact.name = jid;
        contact.status = 6;
        contact.statusText = activity.getString(R.string.Newaddition);
        Global.contactListener.addContact(contact);
        sendUpdate(2, jid);
        Toast.makeText(activity, R.string.requestsent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every contact change goes out under the name "CONTACT_UPDATED" with the jid and no message
     * details.
     */
    private static void sendUpdate(int event, String jid) {
        Bundle b = new Bundle();
        b.putString("jid", jid);
        Global.eventListener.sendEvent(event, "CONTACT_UPDATED", b, null);
    }
}
