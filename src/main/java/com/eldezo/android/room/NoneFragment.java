/*
 * Shows the room's blocked (outcast) users as a list and keeps it fresh. The room comes from the
 * service's conference map, keyed by the static account and group that Owner sets. While the
 * fragment is resumed, it reloads the list on start and on each UPDATE broadcast whose updatex
 * extra is true. The network query runs on a worker thread and the result is handed to the list
 * adapter on the UI thread.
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

public class NoneFragment extends Fragment {

	private ListView outcastsList;
	private  MelodyService service;
	private  MultiUserChat muc;
	private BroadcastReceiver updateReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		service=MelodyService.getInstance();
		// Owner.account and Owner.group are set in Owner.onCreate before the pager builds this
		// fragment. If no conference matches, muc is null and update() skips the query and shows
		// nothing.
		muc=MelodyService.getInstance().getConferencesHash(Owner.account).get(Owner.group);

		View v =inflater.inflate(R.layout.listmuc_none, null);

		outcastsList=(ListView) v.findViewById(R.id.muc);
		outcastsList.setDividerHeight(3);
		// update() later casts the list's adapter back to AffiliateAdapter, so it needs this view
		// to have been created first.
		outcastsList.setAdapter(new AffiliateAdapter(getActivity(), muc));

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new receiver is built on every resume and unregistered in onPause, so registrations
		// and removals always pair. Broadcasts without updatex set to true are ignored.
		updateReceiver = new BroadcastReceiver()  {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isupdate = intent.getBooleanExtra("updatex", false);
				if (isupdate) update();
			}
		};

		getActivity().registerReceiver(updateReceiver, new IntentFilter("com.eldezo.android.UPDATE"));

		// Loads the list once on each resume, without waiting for a broadcast.
		update();
	}

	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(updateReceiver);
	}

	private void update(){
		// The activity is captured here, on the UI thread, so the worker thread posts its result
		// to this same activity.
		final Activity activity = getActivity();
		Thread thread = new Thread() {
			public void run() {
						Collection<Affiliate> found = null;
						String error = null;
						try {
							if (muc != null) {
								found = muc.getOutcasts();
							}
						} catch (XMPPException ex) {
							error = ex.getLocalizedMessage();
						}
						final Collection<Affiliate> affiliates = found;
						final String message = error;

				// The query runs above, on this thread; only the list update goes to the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (affiliates != null) {
								AffiliateAdapter outcastsAdapter=(AffiliateAdapter) outcastsList.getAdapter();
								outcastsAdapter.update(affiliates);
						} else if (message != null) {
							Toast.makeText(activity, "Outcasts: "+ message, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		};
		thread.start();
	}


}
