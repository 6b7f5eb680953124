/*
 * Builds the occupant list of a joined room from MultiUserChat state. update clears the adapter,
 * groups occupants by role, sorts each group by nick ignoring case, and adds a header row for each
 * non-empty group followed by its entries. getView draws headers bold without a status icon, and
 * entries in an affiliation colour with a presence icon. isEnabled makes only entries selectable.
 * The room is looked up in MelodyService on every update, so update must run again whenever
 * occupants change.
 */
package com.eldezo.android.room;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.UserRoomItem;
import com.eldezo.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

/**
 * The occupants of a joined room, under one header per role: moderators, participants, visitors.
 */
public class MucUserAdapter extends ArrayAdapter<UserRoomItem> {
    /**
     * Sets the header order, and its last role also receives any occupant whose role matches none
     * of them.
     */
    private static final String[] ROLES = {"moderator", "participant", "visitor"};
    private final String account;
    private final String room;

    public MucUserAdapter(Context context, String account, String room) {
        super(context, 0);
        this.account = account;
        this.room = room;
    }

    public void update() {
        clear();
        MultiUserChat muc = MelodyService.getInstance().getConferencesHash(account).get(room);
        // For a room that is not joined the adapter stays empty after clear.
        if (muc == null) return;
        List<List<Occupant>> byRole = new ArrayList<>();
        for (int i = 0; i < ROLES.length; i++) byRole.add(new ArrayList<Occupant>());
        for (Iterator<String> it = muc.getOccupants(); it.hasNext(); ) {
            String jid = it.next();
            // Jids without a resource are skipped, as are jids for which getOccupant returns null.
            Occupant o = StringUtils.parseResource(jid).length() > 0 ? muc.getOccupant(jid) : null;
            if (o == null) continue;
            int role = 0;
            while (role < ROLES.length - 1 && !ROLES[role].equals(o.getRole())) role++;
            byRole.get(role).add(o);
        }
        int[] titles = {R.string.moderator, R.string.participant, R.string.visitor};
        for (int i = 0; i < ROLES.length; i++) {
            List<Occupant> list = byRole.get(i);
            if (list.isEmpty()) continue;
            Collections.sort(list, new Comparator<Occupant>() {
                public int compare(Occupant a, Occupant b) {
                    return a.getNick().compareToIgnoreCase(b.getNick());
                }
            });
            // The header row has a null jid and shows the role title with the group size, such as
            // the moderator title followed by " (3)".
            add(new UserRoomItem(null, getContext().getString(titles[i]) + " (" + list.size() + ")", null, null));
            for (Occupant o : list) {
                // Rebuilds the full occupant jid from the nick to fetch that occupant's presence.
                String jid = room + "/" + o.getNick();
                add(new UserRoomItem(jid, o.getNick(), o.getAffiliation(), muc.getOccupantPresence(jid)));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.selector, parent, false);
        }
        UserRoomItem item = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.item);
        ImageView msg = (ImageView) convertView.findViewById(R.id.msg);
        ImageView status = (ImageView) convertView.findViewById(R.id.status);
        name.setText(item.getName());
        msg.setVisibility(View.GONE);
        if (!item.isEntry()) {
            // Typeface, colour and visibility are set in both branches because convertView may be
            // a recycled row of the other kind.
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(Colors.PRIMARY_TEXT);
            status.setVisibility(View.GONE);
            return convertView;
        }
        name.setTypeface(null, Typeface.NORMAL);
        String aff = item.getAffiliation();
        // Owners are red and admins blue; every other affiliation uses the normal text colour.
        name.setTextColor("owner".equals(aff) ? Color.RED : "admin".equals(aff) ? Color.BLUE : Colors.PRIMARY_TEXT);
        status.setVisibility(View.VISIBLE);
        status.setImageBitmap(MelodyService.getInstance().getIconPicker().getIconByPresence(item.getPresence()));
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not entries, so they cannot be clicked or selected.
        return getItem(position).isEntry();
    }
}
