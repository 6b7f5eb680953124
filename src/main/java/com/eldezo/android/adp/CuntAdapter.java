package com.eldezo.android.adp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.ChatsItem;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.util.StringUtils;

public class CuntAdapter extends ArrayAdapter<ChatsItem> {
        private MelodyService service;
        private Context context;
        public CuntAdapter(Context context) {
            super(context, 0);
            service = MelodyService.getInstance();
            this.context=context;
            update();


        }

    public void update(){
        clear();
            for (Contactx c : Global.contactListenerx.mContactList) {
                if (c.cunt > 0) {
                    ChatsItem item;

                    item = new ChatsItem(ChatsItem.Type.group, null);
                    String jid = c.jid;
                    if (jid.contains("conference")&&StringUtils.parseResource(jid) == "") {
                        item.setName( StringUtils.parseName(jid)+"  " + "غرفة"+"  ");
                    }
                    else if (jid.contains("conference")&&StringUtils.parseResource(jid) != "") {
                        item.setName(StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid)));
                    }

                    else {
                        item.setName(jid);
                    }
                    item.setJid(jid);
                    item.setCout(c.cunt);
                    add(item);
                }
            }
        }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatsItem item = getItem(position);
        if(item.isGroup())
        {
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.cuot, null);
            }
            TextView nameLabel = (TextView)convertView.findViewById(R.id.name);
            TextView countLabel = (TextView)convertView.findViewById(R.id.cot);
            ImageView jid_dell =(ImageView)convertView.findViewById(R.id.jid_dell);
            item.getJid();
            RosterEntry rosterEntry = null;
            Roster roster = service.getRoster(MelodyService.accuntsfull);
            if (roster != null) {
                rosterEntry = roster.getEntry(item.getJid());
            }
            if (rosterEntry != null && rosterEntry.getName() != null)
            {
                nameLabel.setText(rosterEntry.getName());
            }
            else
            {
                nameLabel.setText(item.getName());
            }

                countLabel.setText(item.getCout()+"");
            jid_dell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service.NewRemovesCount(MelodyService.accuntsfull,item.getJid(),(Activity)context);
                                update();
                    // Tell the contact list that the unread counts changed
                    Bundle args = new Bundle();
                    args.putString("jid","uu");
                    Global.eventListener.sendEvent(2, "CONTACT_UPDATED", args, null);
                }
            });
            jid_dell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast toast;
                    toast = Toast.makeText(context,"حذف ",Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }
            });
        }
        return convertView;
    }
}
