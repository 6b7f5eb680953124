/*
 * Shows user-search results as list rows and lets the user open a chat with, or send a contact
 * request to, each one. load replaces the adapter's items, and getView binds a row's text views
 * and attaches a chat listener and an add listener to that row. The add listener checks the roster
 * of MelodyService.accuntsfull and then Global.contactListener. Only when the jid is in neither
 * does it call addContact, register a placeholder Contact, send a CONTACT_UPDATED event and show a
 * gray toast; otherwise it shows a red toast. The context and service fields are static, so every
 * new adapter overwrites them for all instances.
 */
package com.eldezo.android.MemberAdapter.SerashUser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.RosterEntry;

public class SearshAdapter extends ArrayAdapter<Searsh> {
    /**
     * Static, so the click handlers of every adapter use the context of the most recently
     * constructed one.
     */
    static Context context;
    /**
     * Overwritten by each add click with the roster lookup result for the clicked jid.
     */
    private RosterEntry entry = null;
    private static MelodyService service;
    List<Searsh> list = new ArrayList<>();
    private SuperActivityToast supertoast;

    @SuppressLint("ResourceType")
    public SearshAdapter(Context context) {
        super(context, R.id.name);
        this.context = context;

        // Fetched once per construction and shared through the static field by all adapters and
        // their click handlers.
        service = MelodyService.getInstance();
    }

    /**
     * Clears and then adds each item in order, so an empty list leaves the adapter empty. clear
     * and add notify observers while notify-on-change is on, which is the ArrayAdapter default.
     */
    public void load(List<Searsh> objects) {

        clear();
        for (int i = 0; i < objects.size(); i++) {
            Log.e("lissst.rrrrr.", objects.get(i).jid);
            add(objects.get(i));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final Searsh item = getItem(position);


        // reuse views
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the holder stored as the tag below lets recycled rows
            // skip the findViewById lookups.
            convertView = layoutInflater.inflate(R.layout.search_friends_item, null);
            // configure view holder
            holder = new ViewHolder();
            holder.search_friends_chat = (ImageView) convertView.findViewById(R.id.search_friends_chat);
            holder.search_friends_displayname = (TextView) convertView.findViewById(R.id.search_friends_displayname);
            holder.search_friends_jid = (TextView) convertView.findViewById(R.id.search_friends_jid);
            holder.search_friends_add = (ImageView) convertView.findViewById(R.id.search_friends_add);
            holder.search_friends_country_tv = (TextView) convertView.findViewById(R.id.search_friends_country_tv);
            holder.search_friends_gender_tv = (TextView) convertView.findViewById(R.id.search_friends_gender_tv);
            holder.search_friends_age_tv = (TextView) convertView.findViewById(R.id.search_friends_age_tv);
            convertView.setTag(holder);
        } else {

            // A recycled view already carries its holder, so only the bound text and listeners
            // change for the new position.
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the displayed text drops the "@service.example" suffix. The chat and add actions still
        // use the full jid.
        holder.search_friends_jid.setText(item.jid.replaceAll("@service.example", ""));
        holder.search_friends_displayname.setText(item.nick);
        // SerashUsers fills bld from the vCard "ctry" field, mylad from "bday" and gns from
        // "orgname", and the raw bday text goes into the age view.
        holder.search_friends_country_tv.setText(item.bld);
        holder.search_friends_age_tv.setText(item.mylad);
        holder.search_friends_gender_tv.setText(item.gns);


        // Loaded again on every bind; this pair is shared by both listeners of the row.
        final Animation zoomin = AnimationUtils.loadAnimation(context, R.anim.zoomin);
        final Animation zoomot = AnimationUtils.loadAnimation(context, R.anim.zoomout);

        // holder is assigned in two branches, so it is not effectively final; the anonymous
        // listener needs this final copy.
        final ViewHolder holder1 = holder;
        holder.search_friends_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder1.search_friends_chat.startAnimation(zoomin);
                holder1.search_friends_chat.startAnimation(zoomot);
                // Passes the full jid, including any domain, as the "jid" extra.
                Intent intent = new Intent(context, ActivityChatDetails.class);
                intent.putExtra("jid", item.jid);
                context.startActivity(intent);

            }
        });
        // A second final copy for the add listener, for the same capture reason as holder1.
        final ViewHolder holder2 = holder;
        holder.search_friends_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                holder2.search_friends_add.startAnimation(zoomin);
                holder2.search_friends_add.startAnimation(zoomot);
                // Needs a non-empty jid and an authenticated service; if either check fails, the
                // click only plays the animations.
                if (item.jid.length() > 0 && service.isAuthenticated() && item.jid != null) {
                    // Final copy of the jid captured by the Runnable handed to
                    // service.runOnUiThread.
                    final String finalJid = item.jid;
                    service.runOnUiThread(new Runnable() {
                        public void run() {

                            // A null entry means the jid is not in the roster of the account held
                            // in MelodyService.accuntsfull.
                            entry = service.getRoster(MelodyService.accuntsfull).getEntry(finalJid);

                            if (entry == null) {
                                // Also catches contacts that are known locally but not yet in the
                                // roster. A second click on the same row finds the contact that
                                // the first click registered below, so the request is sent only
                                // once.
                                if (Global.contactListener.getContact(finalJid) == null) {


                                    //  add contact
                                    service.addContact(MelodyService.accuntsfull, finalJid, "", "");

                                    // Placeholder shown until real roster data arrives: its name
                                    // is the jid, its subscription is "none", its status code is
                                    // 6, and its text is the Newaddition string.
                                    Contact contact = new Contact();
                                    contact.jid = finalJid;
                                    contact.subscription = "none";
                                    contact.name = finalJid;
                                    contact.status = 6;
                                    contact.statusText = MeloDyTalkApp.myGetString(R.string.Newaddition);

                                    // add contact to contact listener
                                    Global.contactListener.addContact(contact);

                                    // send event to update list
                                    Bundle bundle = new Bundle();
                                    bundle.putString("jid", finalJid);
                                    // Event code 2 named CONTACT_UPDATED, with the new jid in the
                                    // bundle, so listeners of Global.eventListener can pick it up.
                                    Global.eventListener.sendEvent(2, "CONTACT_UPDATED", bundle, null);

                                    // A gray 2000 ms toast confirms the request; both "already
                                    // added" branches use red toasts with the same settings.
                                    supertoast = SuperActivityToast.create(context, new Style(), Style.TYPE_STANDARD);
                                    supertoast.setText(MeloDyTalkApp.myGetString(R.string.requestsent))
                                            .setDuration(2000)
                                            .setColor(Color.DKGRAY)

                                            .setFrame(1)
                                            .setAnimations(2)
                                            .show();
                                } else {
                                    // The jid is not in the roster but is already registered in
                                    // Global.contactListener.
                                    supertoast = SuperActivityToast.create(context, new Style(), Style.TYPE_STANDARD);
                                    supertoast.setText(MeloDyTalkApp.myGetString(R.string.Thepersonyouhavepreviouslyadded))
                                            .setDuration(2000)
                                            .setColor(Color.RED)
                                            .setFrame(1)
                                            .setAnimations(2)
                                            .show();
                                }
                            } else {

                                // The jid is already in the roster.
                                supertoast = SuperActivityToast.create(context, new Style(), Style.TYPE_STANDARD);
                                supertoast.setText(MeloDyTalkApp.myGetString(R.string.Thepersonyouhavepreviouslyadded))
                                        .setDuration(2000)
                                        .setColor(Color.RED)
                                        .setFrame(1)
                                        .setAnimations(2)
                                        .show();
                            }
                        }
                    });
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's views so getView finds them once per inflated row.
     */
    static class ViewHolder {
        protected ImageView search_friends_chat;
        protected TextView search_friends_displayname;
        protected TextView search_friends_jid;
        protected TextView search_friends_country_tv;
        protected TextView search_friends_age_tv;
        protected TextView search_friends_gender_tv;
        protected ImageView search_friends_add;

    }

}
