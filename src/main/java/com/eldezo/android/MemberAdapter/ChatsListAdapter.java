/*
 * Binds a list of Contact entries to RecyclerView rows and narrows that list with an ItemFilter
 * that reads the full source list and publishes a new one. The constructor shows the source list,
 * then starts an empty-constraint filter that drops rooms and chatrooms and, when the hideOffline
 * preference is set, offline contacts. onBindViewHolder chooses a row style by contact type:
 * invites, pending friend requests, or users with presence, subscription, avatar and click
 * handling. Button actions send presence packets or join a room through the shared MelodyService,
 * remove the contact through Global.contactListener, and broadcast a CONTACT_UPDATED event.
 * Selections are stored by position in the currently shown list.
 */
package com.eldezo.android.MemberAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Avatars;
import com.eldezo.android.ClientIcons;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.profail.PageProfailShow;
import com.eldezo.android.Notify;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.packet.Presence;

public class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder> implements Filterable {
    public static boolean mIsFiltered = false;
    /**
     * Static, and reassigned from MelodyService.getInstance() in the constructor and on every
     * bind, so click handlers use the instance current at the latest bind.
     */
    private static MelodyService service;
    /**
     * Keys are positions in filtered_items. Deselected positions are deleted rather than set to
     * false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems;
    private Activity ctx;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Rows currently shown. publishResults replaces this with a new list; until then it is the
     * same object as original_items.
     */
    private List<Contact> filtered_items = new ArrayList<>();
    private ItemFilter mFilter = new ItemFilter();
    /**
     * The unfiltered source that every filter pass reads. It is not copied, so later changes the
     * caller makes to this list appear on the next filter pass.
     */
    private List<Contact> original_items = new ArrayList<>();
    private OnMoreButtonClickListener onMoreButtonClickListener;
    private OnProfailButtonClickListener onProfailButtonClickListener;
    private SharedPreferences prefs;

    public ChatsListAdapter(Activity ctx, List<Contact> items) {
        service = MelodyService.getInstance();
        this.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.original_items = items;
        this.filtered_items = items;
        selectedItems = new SparseBooleanArray();
        // Filter.filter runs asynchronously. Until publishResults runs, the rows show the
        // unfiltered list, rooms included.
        getFilter().filter("");
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener) {
        this.mOnItemLongClickListener = mItemLongClickListener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.xcv, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        service = MelodyService.getInstance();
        final Contact contact = filtered_items.get(position);
        // A null entry returns early and leaves the holder showing whatever it displayed at its
        // previous binding.
        if (contact == null) return;

        // Invite rows show the jid as the name and append a fixed Arabic label after the status
        // text. Only the join and decline buttons are shown.
        if (contact.type.equals(Contact.Type.invite)) {
            holder.more.setVisibility(View.GONE);
            holder.name.setText(contact.jid);
            holder.status.setText(contact.statusText + "دعوة من:");
            holder.caps.setVisibility(View.GONE);
            holder.buth.setVisibility(View.GONE);
            holder.add.setVisibility(View.VISIBLE);
            holder.add.setText(R.string.join_a);
            holder.del.setVisibility(View.VISIBLE);
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The nickname is the local part of the account's full jid, so
                    // "alice@host/res" gives "alice". The room address is the invite's jid plus
                    // the conference domain, so contact.jid here holds a bare room name.
                    String[] parts = MelodyService.accuntsfull.split("\\@");
                    String nick = parts[0];
                    service.joinRoom(MelodyService.accuntsfull, contact.jid + "@conference.chat.example", nick, "");
                    // After joining, the notification is cancelled and the entry removed. Event
                    // 266 then carries the jid so listeners can refresh.
                    Notify.inviteCancel();
                    if (contact != null) {
                        Global.contactListener.removeContact(contact);
                    }
                    Bundle serviceEventArgs = new Bundle();
                    serviceEventArgs.putString("jid", contact.jid);
                    Global.eventListener.sendEvent(266, "CONTACT_UPDATED", serviceEventArgs, null);
                }
            });
            // Declining sends no packet. It only removes the entry locally, cancels the
            // notification and broadcasts the update.
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (contact != null) {
                        Global.contactListener.removeContact(contact);
                    }
                    Notify.inviteCancel();
                    Bundle serviceEventArgs = new Bundle();
                    serviceEventArgs.putString("jid", contact.jid);
                    Global.eventListener.sendEvent(266, "CONTACT_UPDATED", serviceEventArgs, null);
                }
            });
            // Avatar files are named by jid with "/" replaced by "%", so "room/x" is read from
            // Constants.PATH + "/room%x".
            String avatarPath = Constants.PATH + ("/" + (contact.jid).replace("/", "%"));
            File imgFile = new File(avatarPath);
            if (imgFile.exists()) {
                Picasso.with(ctx).load(imgFile).resize(100, 100).transform(new CircleTransform()).into(holder.image);
            } else {
                Picasso.with(ctx).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(holder.image);
                Picasso.with(ctx).load(R.drawable.presence_offline).transform(new CircleTransform()).into(holder.statusicon);

            }

        } else if (contact.type.equals(Contact.Type.adfrind)) {
            holder.more.setVisibility(View.GONE);
            holder.name.setText((contact.jid).replace("@service.example", ""));
            holder.status.setText(contact.statusText);
            holder.caps.setVisibility(View.GONE);
            holder.buth.setVisibility(View.VISIBLE);
            holder.buth.setImageResource(R.drawable.ic_send_cancel_dnd);
            holder.add.setVisibility(View.VISIBLE);
            holder.del.setVisibility(View.VISIBLE);
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String mas = "<presence to='" + contact.jid + "' type='subscribe'/>";
                    mas += "<presence to='" + contact.jid + "' type='subscribed'/>";
                    final Presence subscribe = new Presence(Presence.Type.subscribed);
                    subscribe.setTo(contact.jid);
                    subscribe.setType(Presence.Type.subscribe);
                    final Presence subscribeds = new Presence(Presence.Type.subscribed);
                    subscribeds.setTo(contact.jid);
                    subscribeds.setType(Presence.Type.subscribed);
                    // Sends "subscribed", which grants the requester our presence, then
                    // "subscribe", which asks for theirs, so both sides end up mutually
                    // subscribed. Removal and the notification cancel happen only while
                    // authenticated, but the update event is always sent.
                    if (service.isAuthenticated()) {
                        Global.contactListener.removeContact(contact);
                        service.sendPacket(MelodyService.accuntsfull, subscribeds);
                        service.sendPacket(MelodyService.accuntsfull, subscribe);
                        Notify.subscribtionCancel();
                    }
                    Bundle serviceEventArgs2 = new Bundle();
                    Global.eventListener.sendEvent(266, "CONTACT_UPDATED", serviceEventArgs2, null);
                }
            });
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {


                    // The rejection packet is sent only when authenticated. The entry is removed
                    // and the notification cancelled in either case.
                    final Presence presence = new Presence(Presence.Type.subscribed);
                    presence.setType(Presence.Type.unsubscribed);
                    presence.setTo(contact.jid);
                    if (service.isAuthenticated()) {
                        service.sendPacket(MelodyService.accuntsfull, presence);
                    }
                    Global.contactListener.removeContact(contact);
                    Notify.subscribtionCancel();
                    Bundle serviceEventArgs2 = new Bundle();
                    Global.eventListener.sendEvent(266, "CONTACT_UPDATED", serviceEventArgs2, null);
                }
            });
            // For friend requests avatarHash is used directly as a file path, unlike the
            // jid-derived path used for the other row types.
            File imgFile = new File(contact.avatarHash);
            if (imgFile.exists()) {
                Picasso.with(ctx).load(imgFile).resize(100, 100).transform(new CircleTransform()).into(holder.image);

            } else {

                Picasso.with(ctx).load(R.drawable.attach_contact).resize(100, 100).transform(new CircleTransform()).into(holder.image);
            }
            Picasso.with(ctx).load(R.drawable.presence_offline).resize(100, 100).transform(new CircleTransform()).into(holder.statusicon);


        } else if (contact.type.equals(Contact.Type.user)) {
            // load data
            holder.more.setVisibility(View.VISIBLE);
            holder.add.setVisibility(View.GONE);
            holder.del.setVisibility(View.GONE);
            // An empty display name falls back to the jid before the domain suffix is removed.
            String name = contact.name;
            if (name.length() < 1) {
                name = contact.jid;
            }
            holder.name.setText(name.replace("@service.example", ""));
            String statusLabel = "";
            try {
                // Status codes 1 to 6 map to icon and label pairs, with 6 meaning offline. Any
                // other value leaves the icon unchanged and the label empty.
                switch (contact.status) {
                    case 1:
                        holder.statusicon.setImageResource(R.drawable.presence_online);
                        statusLabel = MeloDyTalkApp.myGetString(R.string.online);
                        break;
                    case 2:
                        holder.statusicon.setImageResource(R.drawable.ic_status_xa_18dp);
                        statusLabel = MeloDyTalkApp.myGetString(R.string.not_available);
                        break;
                    case 3:
                        holder.statusicon.setImageResource(R.drawable.presence_away);
                        statusLabel = MeloDyTalkApp.myGetString(R.string.away);
                        break;
                    case 4:
                        holder.statusicon.setImageResource(R.drawable.ic_status_chat_18dp);
                        statusLabel = MeloDyTalkApp.myGetString(R.string.Available);
                        break;
                    case 5:
                        holder.statusicon.setImageResource(R.drawable.presence_busy);
                        statusLabel = MeloDyTalkApp.myGetString(R.string.do_not_disturb);
                        break;
                    case 6:
                        holder.statusicon.setImageResource(R.drawable.presence_offline);
                        statusLabel = MeloDyTalkApp.myGetString(R.string.ofline);
                        break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            String statusString = statusLabel;
            // Custom status text takes priority over the label. For example, status 3 with text
            // "at lunch" shows "at lunch", and status 3 with empty text shows the away string.
            if (contact.statusText.length() != 0) statusString = contact.statusText;
            holder.status.setText(statusString);
            holder.buth.setVisibility(View.VISIBLE);
            // "both", or a contact jid containing the account's full jid, gets the mutual icon.
            // Otherwise "from" gets the away-style icon and anything else, such as "to" or "none",
            // gets the dnd-style icon. The checks use contains, so "both" must be tested first.
            if (contact.subscription.contains("both")) {
                holder.buth.setImageResource(R.drawable.ic_buth);
            } else {
                if (contact.jid.contains(MelodyService.accuntsfull)) {
                    holder.buth.setImageResource(R.drawable.ic_buth);

                } else {
                    if (contact.subscription.contains("from")) {
                        holder.buth.setImageResource(R.drawable.ic_send_cancel_away);
                    } else {
                        holder.buth.setImageResource(R.drawable.ic_send_cancel_dnd);
                    }
                }
            }


            // Avatars are loaded unless the LoadAvatar preference, which defaults to true, is
            // false. In that case the image view is hidden.
            boolean loadAvatar = prefs.getBoolean("LoadAvatar", true);
            if (loadAvatar) {
                // Two fixed service addresses always show the launcher icon instead of an avatar.
                if (contact.jid.equals("server.example") || contact.jid.contains("info@provider.example")) {
                    Picasso.with(ctx).load(R.mipmap.ic_launcher).resize(100, 100).transform(new CircleTransform()).into(holder.image);
                } else {
                    String avatarPath = Constants.PATH + "/" + (contact.jid).replace("/", "%");
                    File imgFile = new File(avatarPath);
                    if (imgFile.exists()) {
                        Picasso.with(ctx).load(imgFile).resize(100, 100).transform(new CircleTransform()).into(holder.image);

                    } else {
                        Picasso.with(ctx).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform()).into(holder.image);
                    }

                    // After the local file or placeholder is shown, the escaped jid and the same
                    // ImageView are passed to Avatars.loadAvataraMember.
                    Avatars.loadAvataraMember(ctx, contact.jid.replace("/", "%"), holder.image);
                }
            } else {
                holder.image.setVisibility(View.GONE);
            }
            // item click listener
            holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        // The position passed to the listener is the one captured when this row
                        // was last bound.
                        mOnItemClickListener.onItemClick(view, contact, position);
                    }
                }
            });


            holder.lyt_parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onItemClick(view, contact, position);
                    }
                    // Returning false leaves the long press unconsumed, so the view may also
                    // deliver a normal click when the finger lifts.
                    return false;
                }
            });

            // The activated state mirrors selection, so a recycled row takes on the selection of
            // its new position.
            holder.lyt_parent.setActivated(selectedItems.get(position, false));

            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMoreButtonClick(view, contact);
                }
            });

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the avatar opens the profile screen with the contact's jid as the
                    // "jid" extra.
                    Intent intent = new Intent(ctx, PageProfailShow.class);
                    intent.putExtra("jid", contact.jid);
                    ctx.startActivity(intent);
                }
            });


            // The client icon is chosen from the contact's node value.
            ClientIcons.loadClientIcon(ctx, holder.caps, contact.node);

        } else {
            // Room and chatroom entries reach this branch only when a non-empty search matches
            // them by name. They are logged, not drawn.
            Log.e("asdfgaaa", String.valueOf(contact.jid));
        }
    }

    /**
     * Flips one position and redraws only that row.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
        // Every row may change its activated state, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public void removeSelectedItem() {

        // removeAll relies on equals, which Contact does not override, so entries are matched by
        // reference. Before the first filter result, this also removes them from original_items
        // because both fields are the same list. No notify call is made here.
        filtered_items.removeAll(getSelectedItems());
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps keys sorted, so the contacts come back in ascending position order.
     * For example, if positions 4 and 1 are selected, the result is [item at 1, item at 4].
     */
    public List<Contact> getSelectedItems() {
        List<Contact> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(filtered_items.get(selectedItems.keyAt(i)));
        }
        return items;
    }

    @Override
    public int getItemCount() {
        try {
            return filtered_items.size();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Removes by position without notifying the adapter, so the caller must notify it.
     */
    public void remove(int position) {
        filtered_items.remove(position);

    }

    private void onMoreButtonClick(final View view, final Contact contact) {
        PopupMenu popupMenu = new PopupMenu(ctx, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu item id is passed as the third argument. The listener is called without
                // a null check, so it must be set before any menu item is chosen.
                onMoreButtonClickListener.onItemClick(view, contact, item.getItemId());
                return true;
            }
        });
        popupMenu.inflate(R.menu.menu_friends_popup);


        popupMenu.show();

    }

    public void setOnMoreButtonClickListener(final OnMoreButtonClickListener onMoreButtonClickListener) {
        this.onMoreButtonClickListener = onMoreButtonClickListener;
    }

    private void onProfailButtonClick(final View view, final Contact contact) {

    }

    public void setOnProfailButtonClickListener(final OnProfailButtonClickListener onProfailButtonClickListener) {
        this.onProfailButtonClickListener = onProfailButtonClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Contact contact, int pos);
    }

    public interface OnItemLongClickListener {
        void onItemClick(View view, Contact contact, int pos);
    }

    public interface OnMoreButtonClickListener {
        /**
         * The int argument receives a popup menu item id, not a list position.
         */
        void onItemClick(View view, Contact obj, int item);
    }

    public interface OnProfailButtonClickListener {
        void onItemClick(View view, Contact obj, int item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image, statusicon, buth, caps, more;
        public Button add, del;
        public TextView name;
        public TextView status;

        public LinearLayout lyt_parent;

        /**
         * Looks up each child view once so bindings reuse the same references.
         */
        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.namep);
            status = v.findViewById(R.id.statusp);
            statusicon = v.findViewById(R.id.statusicon);
            image = v.findViewById(R.id.contactlist_picp);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            buth = v.findViewById(R.id.buth);
            caps = v.findViewById(R.id.caps);
            more = v.findViewById(R.id.more);
            add = v.findViewById(R.id.addfrind);
            del = v.findViewById(R.id.delfrind);
        }
    }

    /**
     * Builds a new list from original_items on each pass. Rooms and chatrooms are excluded except
     * where a search matches them by name.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching below compares against the constraint as given, so search is
            // case-sensitive: "Ali" does not match the name "ali".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();
            final List<Contact> list = original_items;
            int count = list.size();
            final ArrayList<Contact> nlist = new ArrayList<Contact>(count);
            boolean hideOffline = prefs.getBoolean("hideOffline", false);
            for (int i = 0; i < list.size(); i++) {

                if (constraint.length() > 0) {
                    // With search text, a name match includes any type. A jid match excludes rooms
                    // and chatrooms. The hideOffline preference is ignored.
                    if (list.get(i).name.contains(constraint) || (list.get(i).jid.contains(constraint) && (list.get(i).type != Contact.Type.room && list.get(i).type != Contact.Type.chatroom))) {
                        nlist.add(list.get(i));
                    }
                } else {

                    // With empty search text, rooms and chatrooms are always dropped. With
                    // hideOffline set, status 6 (offline) entries are dropped as well.
                    if (hideOffline) {
                        if (list.get(i).status != 6) {
                            if (list.get(i).type != Contact.Type.room && list.get(i).type != Contact.Type.chatroom) {
                                nlist.add(list.get(i));
                            }
                        }
                        Log.e("ccc1111", String.valueOf(list.get(i).status));
                    } else {
                        if (list.get(i).type != Contact.Type.room && list.get(i).type != Contact.Type.chatroom) {
                            nlist.add(list.get(i));
                        }
                    }

                }


            }
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. Selected positions are not remapped, so after a new result
            // they may point at different contacts.
            filtered_items = (List<Contact>) results.values;
            notifyDataSetChanged();
        }
    }
}
