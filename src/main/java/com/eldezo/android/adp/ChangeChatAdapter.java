package com.eldezo.android.adp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.IconPicker;
import com.eldezo.android.RosterItem;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MelodyService;

import java.util.Enumeration;
import java.util.Iterator;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.RosterPacket;
import other.melody.ejabberd.util.StringUtils;

public class ChangeChatAdapter extends ArrayAdapter<RosterItem>
{
        private MelodyService service;

        public ChangeChatAdapter(Context context)
        {
                super(context, R.layout.selector);
                service = MelodyService.getInstance();
                clear();
                ContentResolver cr = service.getContentResolver();
                RosterItem item;
                Cursor accountCursor = cr.query(MelodyProvider.ACCOUNT_URI,
                                null, "enabled = '1'", null,
                                null);
                if (accountCursor != null && accountCursor.getCount() > 0)
                {
                        accountCursor.moveToFirst();
                        do
                        {
                                String account = accountCursor.getString(accountCursor
                                                .getColumnIndex("jid")).trim();
                                XMPPConnection connection = service
                                                .getConnection(account);
                                Iterator<String> activeChats = service
                                                .getActiveChats(account).iterator();
                                while (activeChats.hasNext())
                                {
                                        String jid = activeChats.next();
                                        if (!service.getConferencesHash(account)
                                                        .containsKey(jid))
                                        {
                                                Roster roster = service
                                                                .getRoster(account);
                                                RosterEntry entry = null;
                                                if (roster != null)
                                                {
                                                        entry = roster
                                                                        .getEntry(jid);
                                                }

                                                // Chats with users outside the roster get a placeholder entry
                                                if (entry == null)
                                                {
                                                        entry = new RosterEntry(
                                                                        jid, jid,
                                                                        RosterPacket.ItemType.both,
                                                                        RosterPacket.ItemStatus.SUBSCRIPTION_PENDING,
                                                                        roster, connection);
                                                }
                                                item = new RosterItem(
                                                                account,
                                                                RosterItem.Type.entry,
                                                                entry);
                                                add(item);
                                        }
                                }

                                Enumeration<String> conferences = service
                                                .getConferencesHash(account).keys();
                                while (conferences.hasMoreElements())
                                {
                                        String conferenceName = conferences
                                                        .nextElement();
                                        item = new RosterItem(account,
                                                        RosterItem.Type.muc, null);
                                        item.setName(conferenceName);
                                        add(item);
                                }
                        }
                        while (accountCursor.moveToNext());
                        accountCursor.close();
                }
                else if (accountCursor != null)
                        accountCursor.close();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                String name = "";
                String account, jid_item;
                RosterItem listItem = getItem(position);
                                account = listItem.getAccount();
                                jid_item = "";
                                if (listItem.isMuc())
                                {
                                        jid_item = listItem.getName();
                                }
                                else if (listItem.isEntry())
                                {
                                        jid_item = listItem.getEntry().getUser();
                                }
                                name = listItem.getName();
                                IconPicker iconPicker = service.getIconPicker();
                                if (convertView == null) {
                                        LayoutInflater li = (LayoutInflater)service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        convertView = li.inflate(R.layout.selector, null);
                                }
                                TextView nameLabel = (TextView)convertView.findViewById(R.id.item);
                                if(service.isHighlight(account, jid_item))
                                {
                                	nameLabel.setTextColor(Colors.HIGHLIGHT_TEXT);
                                }
                                else
                                {
                                	nameLabel.setTextColor(Colors.PRIMARY_TEXT);
                                }
                  
               ImageView msg = (ImageView) convertView.findViewById(R.id.msg);
               msg.setImageBitmap(iconPicker.getMsgBitmap());
               int msgCount = service.getMessagesCount(account, jid_item);
               msg.setVisibility(msgCount > 0 ? View.VISIBLE : View.GONE);
               ImageView status = (ImageView)convertView.findViewById(R.id.status);
               if(service.getJoinedConferences(account).containsKey(jid_item))
               {
                       status.setImageBitmap(iconPicker.getMucBitmap());
               }
               else
               {
                       if(service.getJoinedConferences(account).containsKey(StringUtils.parseBareAddress(jid_item)))
                       {
                               name = StringUtils.parseResource(jid_item);
                       }
                       else
                       {
                    	   Roster roster = MelodyService.getInstance().getRoster(account);
                           RosterEntry rosterEntry = null;
                           if (roster != null) {
                        	   rosterEntry = roster.getEntry(jid_item);
                           }
                           if(rosterEntry!=null && (rosterEntry.getName()!=null && rosterEntry.getName().length()>0))
                                   name = rosterEntry.getName();
                           else{
                                   name = jid_item;
                           }


                           
                       }
                       status.setImageBitmap(iconPicker.getIconByPresence(service.getPresence(account, jid_item)));
               }
               nameLabel.setText(name);
               return convertView;
        }


}
