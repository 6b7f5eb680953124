/*
 * Shows the affiliates of one room in a list, fetched from the server on a worker thread each time
 * the fragment resumes and each time a "com.eldezo.android.UPDATE" broadcast with updatex set to
 * true arrives. Subclasses such as OwnerFragment choose which affiliation list to fetch by
 * overriding affiliates, and the label used in error toasts by overriding title. The room is taken
 * once in onCreateView from the conferences of Owner.account, so update relies on muc set there.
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

/**
 * Lists the member affiliates of the conference stored under Owner.account and Owner.group.
 */
public class MemberFragment extends Fragment {

	protected MultiUserChat muc;
	private BroadcastReceiver updateReceiver;
	private ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A room missing from the map leaves muc null, and update then does nothing.
		muc = MelodyService.getInstance().getConferencesHash(Owner.account).get(Owner.group);
		View v = inflater.inflate(R.layout.listmuc_admin, null);
		list = (ListView) v.findViewById(R.id.muc);
		list.setDividerHeight(3);
		list.setAdapter(new AffiliateAdapter(getActivity(), muc));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is registered on each resume and unregistered in onPause, so updates are
		// handled only while the fragment is resumed.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("updatex", false)) update();
			}
		};
		getActivity().registerReceiver(updateReceiver, new IntentFilter("com.eldezo.android.UPDATE"));
		// Refreshes at once as well, since broadcasts sent while paused were not received.
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(updateReceiver);
	}

	protected Collection<Affiliate> affiliates() throws XMPPException {
		return muc.getMembers();
	}

	// Names the list in its error toast.
	protected String title() {
		return "Members";
	}

	// The query runs on its own thread; only the list update goes to the UI thread.
	private void update() {
		if (muc == null) return;
		new Thread() {
			public void run() {
				Collection<Affiliate> result = null;
				String error = null;
				try {
					// Runs on the worker thread, so the subclass queries block here rather than on
					// the UI thread.
					result = affiliates();
				} catch (XMPPException e) {
					error = e.getLocalizedMessage();
				}
				final Collection<Affiliate> found = result;
				final String message = error;
				// The fragment may be detached while the query runs; getActivity then returns null
				// and the result is dropped.
				final Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (found != null) ((AffiliateAdapter) list.getAdapter()).update(found);
						else Toast.makeText(activity, title() + ": " + message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
