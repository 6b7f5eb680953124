/*
 * List adapter for room affiliates. Each row shows a JID and two icons that send MUC admin IQ
 * packets changing that JID's affiliation in the room. The delete icon demotes the affiliation by
 * one step, and the other icon opens a QuickAction menu to set owner, admin, member or none. Each
 * change goes over the connection for MelodyService.accuntsfull and is followed by an UPDATE
 * broadcast with updatex set to true, so AdmminFragment fetches the admin list again.
 */
package com.eldezo.android.room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.mymenu.ActionItem;
import com.eldezo.android.mymenu.QuickAction;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.MeloDyTalkApp;

import java.util.Collection;

import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCAdmin;

public class AffiliateAdapter extends ArrayAdapter<Affiliate> {
	private Context context = null;
	private MultiUserChat muc;
	 
	public AffiliateAdapter(Context c,MultiUserChat muc) {
		// getView inflates its own row layout, so this class never uses the resource passed here
		// for rows.
		super(c, R.id.item);
		context = c;
		this.muc=muc;
		
		
	}

	/**
	 * Replaces the whole content: clear, then add in the collection's iteration order; an empty
	 * collection leaves the list empty.
	 */
	public void update(Collection<Affiliate> affiliates) {
		clear();
		for (Affiliate affiliate : affiliates)
			add(affiliate);
	}
@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 final Affiliate affiliate = getItem(position);
		MelodyService service = MelodyService.getInstance();
		service.getIconPicker();
		final String jid =affiliate.getJid();
		final String aff = affiliate.getAffiliation();
		// Recycled rows are reused, and every listener below is set again on each call so that a
		// recycled row acts on the current item's jid and affiliation.
		if (convertView == null) {
		    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = li.inflate(R.layout.room, null);

		}
		TextView nick = (TextView) convertView
				.findViewById(R.id.namex);
		RelativeLayout line = (RelativeLayout) convertView
				.findViewById(R.id.ccc);
		nick.setText(jid);
		// The ccc layout is hidden in every row.
		line.setVisibility(View.GONE);
		nick.setTextSize(12);
		ImageView deleteIcon = (ImageView) convertView
				.findViewById(R.id.room_dell);
		ImageView remove= (ImageView) convertView
				.findViewById(R.id.status_iconx);
		deleteIcon.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View arg0) {
				// demote the affiliation by one step
				String affiliation = "";
				
				// Example: an admin row sends member and an outcast row sends none. Owner also
				// drops straight to member.
				if (aff.equals("owner"))
					affiliation = "member";
				else if (aff.equals("admin"))
					affiliation = "member";
				else if (aff.equals("member"))
					affiliation = "none";
				else if (aff.equals("outcast"))
					affiliation = "none";
				
				// The nick is null; the JID set next identifies whose affiliation changes.
				MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
				
				item.setJid(jid);
				MUCAdmin iq = new MUCAdmin();
				// A SET IQ addressed to the room's JID is how the affiliation change is requested.
				iq.setType(other.melody.ejabberd.packet.IQ.Type.SET);
				iq.setTo(muc.getRoom());
				iq.addItem(item);
				MelodyService.getInstance().getConnection(
						MelodyService.accuntsfull).sendPacket(iq);

				// updatex is needed, or AdmminFragment ignores the broadcast.
				Intent in = new Intent("com.eldezo.android.UPDATE");
				in.putExtra("updatex", true);
				context.sendBroadcast(in);

			}
		});
		remove.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// A long press only shows a toast and consumes the event, so it does not also fire
				// the click.
				Toast.makeText(context, "حذف", Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
		
		remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The menu is anchored to the tapped icon and carries this row's jid.
				showAffiliationMenu(arg0,jid);
				
			}
		});
		deleteIcon.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.edited,Toast.LENGTH_SHORT).show();		
				return true;
			}
		});
		

		return convertView;
	}
	/**
	 * Dispatch goes by item title, not action id, so owner having id 2 and the other three sharing
	 * id 3 does not affect which branch runs. Each branch builds the same SET IQ as the delete
	 * icon, with the chosen affiliation.
	 */
	private void showAffiliationMenu(View v, final String jid) {
		
        final QuickAction quickAction = new QuickAction(context, 1);

        final ActionItem owner     = new ActionItem(2, MeloDyTalkApp.myGetString(R.string.owner));
        final ActionItem admin    = new ActionItem(3, MeloDyTalkApp.myGetString(R.string.admin));
        final ActionItem member     = new ActionItem(3, MeloDyTalkApp.myGetString(R.string.member));
        final ActionItem participant    = new ActionItem(3, MeloDyTalkApp.myGetString(R.string.participant));

        quickAction.addActionItem(owner);
        quickAction.addActionItem(admin);
        quickAction.addActionItem(member);
        quickAction.addActionItem(participant);

        //setup the action item click listener
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ActionItem actionItem = quickAction.getActionItem(pos);
             
                
                // The titles are compared with the same localized strings used to build the items,
                // so the match holds in any locale.
                if (actionItem.getTitle().equals(MeloDyTalkApp.myGetString(R.string.owner))) {
                	MUCAdmin iq;
            	
            	
					MUCAdmin.Item item = new MUCAdmin.Item("owner", null);
					
					item.setJid(jid);
					  iq = new MUCAdmin();
					iq.setType(other.melody.ejabberd.packet.IQ.Type.SET);
					iq.setTo(muc.getRoom());
					iq.addItem(item);
					MelodyService.getInstance().getConnection(
							MelodyService.accuntsfull).sendPacket(iq);
                }
            else  if (actionItem.getTitle().equals(MeloDyTalkApp.myGetString(R.string.admin))) {
            	MUCAdmin iq;
            	
            	
				MUCAdmin.Item item = new MUCAdmin.Item("admin", null);
				
				item.setJid(jid);
				  iq = new MUCAdmin();
				iq.setType(other.melody.ejabberd.packet.IQ.Type.SET);
				iq.setTo(muc.getRoom());
				iq.addItem(item);
				MelodyService.getInstance().getConnection(
						MelodyService.accuntsfull).sendPacket(iq);
            }   
            else if (actionItem.getTitle().equals(MeloDyTalkApp.myGetString(R.string.member))) {
            	MUCAdmin iq;
            	
            	
				MUCAdmin.Item item = new MUCAdmin.Item("member", null);
				
				item.setJid(jid);
				  iq = new MUCAdmin();
				iq.setType(other.melody.ejabberd.packet.IQ.Type.SET);
				iq.setTo(muc.getRoom());
				iq.addItem(item);
				MelodyService.getInstance().getConnection(
						MelodyService.accuntsfull).sendPacket(iq);
            }
            else if (actionItem.getTitle().equals(MeloDyTalkApp.myGetString(R.string.participant))) {
            	MUCAdmin iq;
            	
            	
				// The participant item maps to affiliation none.
				MUCAdmin.Item item = new MUCAdmin.Item("none", null);
				
				item.setJid(jid);
				  iq = new MUCAdmin();
				iq.setType(other.melody.ejabberd.packet.IQ.Type.SET);
				iq.setTo(muc.getRoom());
				iq.addItem(item);
				MelodyService.getInstance().getConnection(
						MelodyService.accuntsfull).sendPacket(iq);
            }
           
			// This runs after any item click, even if no title matched.
			Intent in = new Intent("com.eldezo.android.UPDATE");
			in.putExtra("updatex", true);
			context.sendBroadcast(in);

					
            }
            
        });

        quickAction.show(v);

		
	}

}
