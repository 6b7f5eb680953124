/*
 * Builds the list of forward or share targets for the service's current account and renders it
 * into R.layout.selector rows. update() rebuilds the list from the service's collapsed set,
 * roster, contact list and joined rooms. It must run before the list is shown, since the list
 * starts empty.
 */
package com.eldezo.android.adp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.RosterItem;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;

/**
 * Forward/share targets: the account (collapsible), then its roster contacts and joined rooms
 * whose name or jid contains the filter.
 */
public class SearchAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Rebuilt from scratch on every update call, with the account header always first.
     */
    private final List<RosterItem> items = new ArrayList<>();

    public SearchAdapter(Context context) {
        this.context = context;
    }

    /**
     * The filter must not be null. An empty filter matches every contact and room, because every
     * string contains "".
     */
    public void update(String filter) {
        items.clear();
        MelodyService service = MelodyService.getInstance();
        String account = MelodyService.accuntsfull;
        String f = filter.toLowerCase();
        RosterItem head = new RosterItem(account, RosterItem.Type.account, null);
        head.setCollapsed(service.getCollapsedGroups().contains(account));
        items.add(head);
        // A collapsed account shows only its header row.
        if (head.isCollapsed()) return;
        Roster roster = service.getRoster(account);
        if (roster != null) {
            // The loop works on a copy, so changes to the shared contact list during the loop
            // don't affect it.
            for (Contact c : new ArrayList<>(Global.contactListener.mContactList)) {
                // Only contacts of user type that also have a roster entry are listed.
                RosterEntry entry = c.type == Contact.Type.user ? roster.getEntry(c.jid) : null;
                // The match runs on "jid name" in lower case, so filter "bob" matches "bob@host
                // Robert" by its jid and "x@host Bob" by its name.
                if (entry != null && (c.jid + " " + c.name).toLowerCase().contains(f)) {
                    items.add(new RosterItem(account, RosterItem.Type.entry, entry));
                }
            }
        }
        // Rooms match on their key alone and are always listed after the contacts.
        for (String room : service.getConferencesHash(account).keySet()) {
            if (room.toLowerCase().contains(f)) {
                RosterItem item = new RosterItem(account, RosterItem.Type.muc, null);
                // A room item has no roster entry, so its key is stored as the override name that
                // getName returns.
                item.setName(room);
                items.add(item);
            }
        }
    }

    public int getCount() {
        return items.size();
    }

    public RosterItem getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every field below is reset on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.selector, parent, false);
        }
        RosterItem item = items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.item);
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        convertView.findViewById(R.id.msg).setVisibility(View.GONE);
        name.setText(item.getName());
        name.setTextColor(Colors.PRIMARY_TEXT);
        name.setTypeface(null, item.isAccount() ? Typeface.BOLD : Typeface.NORMAL);
        MelodyService service = MelodyService.getInstance();
        if (item.isAccount()) {
            status.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.VISIBLE);
            // Non-room items are entries here and always have a roster entry, so getEntry() is not
            // null in this branch.
            status.setImageBitmap(item.isMuc() ? service.getIconPicker().getMucBitmap()
                    : service.getIconPicker().getIconByPresence(service.getPresence(item.getAccount(), item.getEntry().getUser())));
        }
        return convertView;
    }
}
