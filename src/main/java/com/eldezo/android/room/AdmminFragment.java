/*
 * Shows the admin list of one multi-user chat room, taken from the service's conference map by
 * Owner.account and Owner.group. onCreateView binds an AffiliateAdapter to the list. onResume
 * registers a receiver for UPDATE broadcasts and loads the list, and onPause unregisters it, so
 * the receiver only lives while the fragment is resumed. Only UPDATE intents with updatex set to
 * true trigger a reload; AffiliateAdapter sends these after each affiliation change.
 */
package com.eldezo.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.nawrs.MelodyService;

import java.util.Collection;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

public class AdmminFragment extends Fragment{

	/**
	 * May be null when the map has no entry for the group; update then returns without touching
	 * the list.
	 */
	private MultiUserChat muc;

	private BroadcastReceiver updateReceiver;
	private MelodyService service;
	private ListView adminsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		service = MelodyService.getInstance();
		muc = MelodyService.getInstance().getConferencesHash(Owner.account)
				.get(Owner.group);
		View v =inflater.inflate(R.layout.listmuc_admin, null);
	    adminsList = (ListView) v.findViewById(R.id.muc);
	    adminsList.setDividerHeight(3);
		adminsList.setAdapter(new AffiliateAdapter(getActivity(), muc));
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is made on each resume to pair with the unregister in onPause.
		updateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without the extra read as false and are ignored.
				if (intent.getBooleanExtra("updatex", false)) update();
			}
		};
		getActivity().registerReceiver(updateReceiver,
				new IntentFilter("com.eldezo.android.UPDATE"));
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
			getActivity().unregisterReceiver(updateReceiver);
	}
	

	// The query runs on its own thread; only the list update goes to the UI thread, of the
	// activity the fragment has when the update starts.
	private void update() {
		final Activity activity = getActivity();
 new Thread() {
			
			public void run() {
						if (muc == null) 
							return;
						Collection<Affiliate> found = null;
						String error = null;
						try {
							found = muc.getAdmins();
						} catch (XMPPException e) {
							error = e.getLocalizedMessage();
						}
						final Collection<Affiliate> admins = found;
						final String message = error;
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (admins != null) {
							// The cast holds because onCreateView always sets an AffiliateAdapter.
							AffiliateAdapter adminsAdapter=(AffiliateAdapter)adminsList.getAdapter();
							adminsAdapter.update(admins);
						} else {
							// Reached only when getAdmins threw, so the exception's message is
							// shown.
							Toast.makeText(activity, "Admins: "+
									message, Toast.LENGTH_SHORT).show();
						}
						
					}
				});
					
			}
		}.start();

	}
}
