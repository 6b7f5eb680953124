/*
 * Backs a chats list view with two lists: the full Contactx list given to the constructor, and a
 * visible list. On every notifyDataSetChanged the full list is sorted newest first and copied into
 * the visible list, passing either the text filter from setFilter or the hideOffline preference.
 * getCount, getItem and getPosition read only the visible list. getView binds each row from it,
 * using chat state and presence from MelodyService, contact data from Global.contactListener and
 * avatar files under Constants.PATH. It also sets the avatar to open a profile or group details.
 * Callers must call notifyDataSetChanged after changing the list so the visible rows follow.
 */
package com.eldezo.android.MemberAdapter.ChatsAdeqter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.Constants;
import com.eldezo.android.IconPicker;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MemberAdapter.profail.PageProfailShow;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.room.Rooms;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.eldezo.android.talk.PlatformUtils;
import com.eldezo.android.xl.CommonTime;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;

public class ContactListAdapterx extends ArrayAdapter<Contactx>
{
    public static RelativeLayout avroomlyut;
    private List<Contactx> mList;
    /**
     * Rows actually shown, rebuilt from mList on every notifyDataSetChanged; positions in getView,
     * getItem and getPosition index this list, not mList.
     */
    private List<Contactx> mVisibleList;
    private boolean mShowOffline;
    private boolean mShowPhone;
    private Activity ctx;
    private int fontSize;
    private int statusSize;
    private SharedPreferences prefs;
    /**
     * Lowercased substring tested by matchFilter; it only applies while mIsFiltered is true.
     */
    private String mFilter = "";
    private String mFilterS1 = "";
    private String mFilterS2 = "";
    private String mFilterS3 = "";
    private String mFilterS4 = "";
    private boolean mIsFiltered;
    private boolean mShowContactType = true;
    Roster roster;
    private CommonTime time;
    /**
     * Chat state of the row being bound; getView reassigns it only when a roster is found, and
     * reads it again after the avatar step.
     */
    ChatState state = null;

    private MelodyService service = MelodyService.getInstance();
    /**
     * Field initializers run before the constructor body, so ip already holds the service's picker
     * when the constructor checks it for null.
     */
    private IconPicker ip = service.getIconPicker();
    private IconPicker iconPicker;


   
    /**
     * Row text size comes from the FontSize preference, stored as a string; a non-numeric value
     * keeps the DefaultFontSize resource value. Status text is three points smaller, e.g. 14 gives
     * 11. The closing notifyDataSetChanged builds the first visible list, so prefs must be set
     * before it.
     */
    public ContactListAdapterx(List<Contactx> list, Activity act, boolean hOffline, boolean hPhone)
    {
        super(act, R.layout.contact_list_row, list);
        if (ip == null)
            ip = new IconPicker(act);
        mList = list;
        ctx = act;
        mVisibleList = new ArrayList<Contactx>();

        mShowOffline = hOffline;
        mShowPhone = hPhone;

        iconPicker = service.getIconPicker();

        prefs = PreferenceManager.getDefaultSharedPreferences(act);
        String fS =  ctx.getResources().getString(R.string.DefaultFontSize);
        // The resource default is parsed outside the try, so it has to hold an integer.
        fontSize = Integer.parseInt(fS);
        try
        {
            fontSize =  Integer.parseInt(prefs.getString("FontSize",ctx.getResources().getString(R.string.DefaultFontSize)));
        }
        catch (NumberFormatException e) {}
        statusSize = fontSize - 3;

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        mVisibleList.clear();
        if(mList!=null&&mList.size()>0){
            try {
        		// Sorts mList in place, so the caller's list is reordered too: ascending by
        		// timestamp, then reversed so the newest chat comes first.
        		Collections.sort(mList,new StringComparator());
        		Collections.reverse(mList);
             	final boolean hideOffline = prefs.getBoolean("hideOffline", false);
                for (Contactx c: mList)
                {
                    // While filtering, only the name or jid match decides; room types and the
                    // hideOffline preference are ignored.
                    if (mIsFiltered)
                    {
                        if (matchFilter(c))
                            mVisibleList.add(c);
                    }
                    else
                    {
                        // Rooms and chatrooms are always shown. With hideOffline set, another row
                        // is kept only if Global.contactListener knows its jid and its status is
                        // not 6. An unknown jid is left out, since nothing after this block adds
                        // it.
                        if ((c.type != Contactx.Type.chatroom)&&(c.type != Contactx.Type.room)){
                     		if (hideOffline) {
                                Contact contact = Global.contactListener.getContact(c.jid);
                                if (contact != null) {
                                    if (contact.status != 6)
                                        mVisibleList.add(c);
                                    continue;
                                }
                            } else
                            mVisibleList.add(c);
                        }
                        else {
                            mVisibleList.add(c);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        
        // Needed so the ListView redraws from the rebuilt visible list.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mVisibleList.size();
    }
    
    @Override
    public Contactx getItem(int i)
    {
        return mVisibleList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is just the position, so it changes whenever the list is resorted or refiltered.
        return i;
    }
    
    @Override
    public int getPosition(Contactx item)
    {
        return mVisibleList.indexOf(item);
    }

    /**
     * Keeps a row's child views in the view tag so recycled rows skip the findView lookups.
     */
    private class holder
    {
        public TextView name;
        public TextView status_text;
        public ImageView status;
        public ImageView msg_icon;
        public ImageView avatar;
        public TextView contactType;
        public TextView sub;
        public TextView counter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        holder holder;
        View view = convertView;

        if (view == null)
        {
            holder = new holder();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates member_adaqterx rather than the contact_list_row given to super; font sizes
            // are applied only when a row is first inflated.
            view = inflater.inflate(R.layout.member_adaqterx, parent, false);
            holder.name = (TextView) PlatformUtils.findView(view, R.id.namex);
            holder.name.setTextSize((float) (fontSize + 1));
            holder.counter = (TextView) PlatformUtils.findView(view, R.id.counter);
            holder.status_text = (TextView) PlatformUtils.findView(view, R.id.statusx);
            holder.status_text.setTextSize((float) statusSize);
            holder.status = (ImageView) PlatformUtils.findView(view, R.id.status_iconx);
            holder.msg_icon = (ImageView) PlatformUtils.findView(view, R.id.msg_icon);
            holder.avatar=(ImageView) PlatformUtils.findView(view,R.id.contactlist_picpx);
            holder.contactType = (TextView) PlatformUtils.findView(view, R.id.capsx);
            holder.sub = (TextView) PlatformUtils.findView(view, R.id.buth);
        
            view.setTag(holder);
        }
        else
        {
            holder = (holder) view.getTag();
            // A recycled view with no holder tag is returned as it is, without binding.
            if (holder == null)
            {
                return view;
            }
        }
        final Contactx c = mVisibleList.get(position);
        final String finalJid=c.jid;
        String msg = "";
        // Messages longer than 50 characters are cut to their first 47, e.g. 60 characters become
        // 47; exactly 50 stays whole.
        if (c.msg.length() > 50)
            msg = c.msg.substring(0, 47);
        else
            msg = c.msg;

        // The roster for MelodyService.accuntsfull is fetched per row; with no roster, state keeps
        // its earlier value.
        roster = service.getRoster(MelodyService.accuntsfull);
        if (roster != null) {
            state = roster.getChatState(finalJid);
        }

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(msg);	
		// indexOf of a string in itself is 0, so the bold span covers the whole message.
		int start = msg.toString().indexOf(msg);
		sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + msg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Composing shows a bold coloured typing notice with no icon. Play shows a bold
        // voice-recording notice with the msg_status_ply icon. Any other case shows the bold last
        // message.
        if (state != null && state == ChatState.composing) {
		SpannableStringBuilder sb1 = new SpannableStringBuilder();
		sb1.append("يكتب الأن...");
		int start1 = "يكتب الأن...".toString().indexOf("يكتب الأن...");
		sb1.setSpan(new ForegroundColorSpan(0xFFF96332), start1, start1+"يكتب الأن...".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sb1.setSpan(new StyleSpan(Typeface.BOLD), start1, start1+"يكتب الأن...".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);	
        
        holder.status_text.setText(sb1);
        holder.msg_icon.setVisibility(View.GONE);
        } else if (state != null && state == ChatState.play) {
		SpannableStringBuilder sb1 = new SpannableStringBuilder();
		sb1.append("جاري تسجيل صوت");
		int start1 = "جاري تسجيل صوت".toString().indexOf("جاري تسجيل صوت");
		sb1.setSpan(new ForegroundColorSpan(0xFF1456AC), start1, start1+"جاري تسجيل صوت".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sb1.setSpan(new StyleSpan(Typeface.BOLD), start1, start1+"جاري تسجيل صوت".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);	
        
        holder.status_text.setText(sb1);
        holder.msg_icon.setVisibility(View.VISIBLE);    
       holder.msg_icon.setImageResource(R.drawable.msg_status_ply);
        }else {
        holder.msg_icon.setVisibility(View.GONE);
        holder.status_text.setText(sb);
        }

        time = c.timestamp;
        // With no timestamp the time text is "1"; otherwise the short date and time go through
        // Tools.createTimeString.
        String sub="1";
        if (time != null)
        	sub=Tools.createTimeString(time.dateAndTimeShort());
        
        holder.sub.setText(sub);

        // contacts are keyed with '/' replaced by '%'
        final Contact contact = Global.contactListener.getContact(c.jid.replace("/","%"));
		// A known, non-room contact gets its nickname with the @service.example suffix stripped,
		// and an icon for status 1 to 6. Any other status leaves the recycled image unchanged.
		if (contact != null && (contact.type != Contact.Type.room) && (contact.type != Contact.Type.chatroom)) {
	            holder.name.setText(MeloDyTalkApp.GetNickName(contact,contact.jid).replace("@service.example",""));
				try {
				switch (contact.status){
					case 6:
	  					holder.status.setImageResource(R.drawable.presence_offline);
						break;
					case 1:
						holder.status.setImageResource(R.drawable.presence_online);
						break;
					case 3:
						holder.status.setImageResource(R.drawable.presence_away);
						break;
					case 5:
						holder.status.setImageResource(R.drawable.presence_busy);
						break;
					case 4:
						holder.status.setImageResource(R.drawable.ic_status_chat_18dp);
						break;
					case 2:
						holder.status.setImageResource(R.drawable.ic_status_xa_18dp);
						break;
            		}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
		} else {
	            // Otherwise the name comes from the Contactx itself. A jid that is not a bare
	            // @conference.chat.example room, or that has a resource, gets its presence icon
	            // from MelodyService. A bare room gets the overlay icon when joined and the
	            // offline icon when not.
	            holder.name.setText(MeloDyTalkApp.GetNickNamez(c,c.jid).replace("@service.example",""));
				if (!finalJid.contains("@conference.chat.example")||(StringUtils.parseResource(finalJid)).length()>0) {
					Presence p = service.getPresence(MelodyService.accuntsfull, finalJid);
		    	    holder.status.setImageBitmap(ip.getIconByPresence(p));
				} else
				 {
					 if (service.getJoinedConferences(MelodyService.accuntsfull).containsKey(finalJid)) {
			    	    	holder.status.setImageDrawable(ctx.getResources().getDrawable(android.R.drawable.ic_notification_overlay));
			    	    } else {
			    	    	holder.status.setImageResource(R.drawable.status_ofline);
			    	    }
				}
		}

        // With LoadAvatar on (the default), two fixed jids use the launcher icon. Next comes a
        // cached file named by the jid with '/' as '%', and otherwise a group or contact
        // placeholder. Each image is resized to 100 by 100 and circle-cropped by Picasso.
        if (prefs.getBoolean("LoadAvatar",true))
        {
            String avatarPath = Constants.PATH + "/" + c.jid.replace("/","%");
            File avatarFile = new File(avatarPath);

		  if (c.jid.equals("server.example") || c.jid.contains("support@mail.example")) {
				Picasso.with(ctx).load(R.mipmap.ic_launcher)
						.resize(100, 100)
						.transform(new CircleTransform())
						.into(holder.avatar);
          }else if (avatarFile.exists()) {
			  Picasso.with(ctx).load(avatarFile)
					  .resize(100, 100)
					  .transform(new CircleTransform())
					  .into(holder.avatar);
		  } else{
				if (finalJid.contains("@conference.chat.example") && ((StringUtils.parseResource(finalJid)).length() < 1)) {
					Picasso.with(ctx).load(R.drawable.avatar_group)
							.resize(100, 100)
							.transform(new CircleTransform())
							.into(holder.avatar);
				} else {
					Picasso.with(ctx).load(R.drawable.avatar_contact)
							.resize(100, 100)
							.transform(new CircleTransform())
							.into(holder.avatar);
				}
         }
       }
        else
        	holder.avatar.setVisibility(View.GONE);
        
        // Any known state other than play hides the message icon, so only the recording state
        // keeps it.
        if (state != null && state != ChatState.play)
        {
            holder.msg_icon.setVisibility(View.GONE);
        }


        // The unread badge shows only for a positive count.
        if (c.cunt > 0) {
            holder.counter.setVisibility(View.VISIBLE);
            holder.counter.setText("" + c.cunt);
        }
        else {
            holder.counter.setVisibility(View.GONE);
        }

        // A jid with "conference" whose parseResource result is == the empty literal opens the
        // group details dialog, when Global.contactListenerroom has the group. Other jids open
        // PageProfailShow with the jid and a shared-element transition named detail:header:title.
        // The exception is a conference jid whose presence is not available, which gets a toast
        // instead.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (finalJid.contains("conference") && StringUtils.parseResource(finalJid) == "") {
                    Groupx group = Global.contactListenerroom.getContact(finalJid);
                    if (group != null) {
                        Rooms.dialogPeopoleDetails(group, ctx);
                    }
                } else {
                    Presence presence = service.getPresence(MelodyService.accuntsfull, finalJid);
                    // Comparing with == works here because getPresence only returns string
                    // literals, which are interned.
                    if (getPresence(presence) == "2") {
                        if (finalJid.contains("conference")) {
                            Toast.makeText(ctx, "انت غير متصل بالغرفة حاليا!", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(ctx,PageProfailShow.class);
                            intent.putExtra("jid",c.jid);
                            ActivityOptionsCompat options =  ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, new Pair<View, String>(view, "detail:header:title"));
                            ActivityCompat.startActivity(ctx, intent, options.toBundle());
                        }
                    } else {

                        Intent intent = new Intent(ctx,PageProfailShow.class);
                        intent.putExtra("jid",c.jid);
                        ActivityOptionsCompat options =  ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, new Pair<View, String>(view, "detail:header:title"));
                        ActivityCompat.startActivity(ctx, intent, options.toBundle());
                    }
                }
            }
        });

        return view;
    }
    
    /**
     * Maps a presence to "1" only when its type is available; null, error and every other type
     * give "2".
     */
    private String getPresence(Presence presence) {
		if (presence != null) {
			Presence.Type type = presence.getType();

			if (type == Presence.Type.available) {
				return "1";
			} else if (type == Presence.Type.error) {
				return "2";
			} else {
				return "2";
			}
		} else {
			return "2";
		}
	}
    
    /**
     * Lowercases the filter, so a null filter throws. A filter equal to the current one skips the
     * rebuild, e.g. "Ali" after "ali". An empty filter turns filtering off.
     */
    public void setFilter(String filter)
    {
        filter = filter.toLowerCase();
        if (mFilter.equals(filter))
            return;

        if (filter.length() > 0)
        {
            mFilter = filter;
            mIsFiltered = true;
            notifyDataSetChanged();
        }
        else
        {
            mFilter = filter;
            mIsFiltered = false;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Matches when the lowercased name contains the filter, else when the lowercased jid contains
     * it. A jid equal to the name is not tested again and gives false.
     */
    public boolean matchFilter(Contactx c)
    {
        String name = c.name.toLowerCase();
        boolean res = name.contains(mFilter);
        if (res)
            return res;

        String jid = c.jid.toLowerCase();
        if (jid.equals(name))
            return res;

        res = jid.contains(mFilter);
        if (res)
            return res;

        return false;
    }

    /**
     * Orders by timestamp ascending via CommonTime.compareTo; a null timestamp throws, which
     * notifyDataSetChanged catches as a NullPointerException.
     */
    public static class StringComparator implements Comparator<Contactx> {

	    @Override
	    public int compare(Contactx c1, Contactx c2)
	    {
	        return (c1.timestamp.compareTo(c2.timestamp));
	    }
	}
    
}
