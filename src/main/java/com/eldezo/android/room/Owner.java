/*
 * A screen for managing a group chat room's affiliations, opened with the room name and account as
 * intent extras. It stores both in static fields that the four tab fragments read to find the same
 * room in the service's conference map. The tabs show owners, admins, members and blocked users.
 * The add action opens a dialog that sends an affiliation change for a typed address to the room.
 * It then broadcasts an update so the blocked-users tab reloads.
 */
package com.eldezo.android.room;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCAdmin;

public class Owner extends AppCompatActivity {

	private MultiUserChat muc;
	public static String account;
	public static String group;

	private TabLayout tabLayout;
	private ViewPager viewPager;

	public void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate, so any fragment the framework restores there
		// already finds account and group when its view is built. Being static, they are shared by
		// every Owner instance, so the most recently created one wins.
		group = getIntent().getStringExtra("group");
		account = getIntent().getStringExtra("account");
		// This is the same lookup the tab fragments repeat; it gives the room address used by the
		// add dialog.
		muc = MelodyService.getInstance().getConferencesHash(account).get(group);

		super.onCreate(savedInstanceState);
		setTheme( Colors.isLight ? R.style.AppThemeMelody  : R.style.AppThemeMelody) ;
		
		setContentView(R.layout.listmuc);

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		AdView ad = (AdView) this.findViewById(R.id.adView);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled( true  );
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);

		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

	}

	private void setupViewPager(ViewPager viewPager) {

		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

		// The order of addFrag calls fixes the tab order: 0 owners, 1 admins, 2 members, 3 blocked
		// (NoneFragment).
		adapter.addFrag(new OwnerFragment(), getString(R.string.ListOwner) );
		adapter.addFrag(new AdmminFragment(), getString(R.string.ListAdmins));
		adapter.addFrag(new MemberFragment(), getString(R.string.ListMembers));
		adapter.addFrag(new NoneFragment(), getString(R.string.ListBlocks));

		viewPager.setAdapter(adapter);
	}


	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.muc_users, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Home and add are consumed by returning true; any other item goes to the superclass.
		switch (id){
			case android.R.id.home:
				this.finish();
				break;
			case R.id.add:
				showDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;

	}

	/**
	 * Keeps two parallel lists that addFrag always grows together, so a single position picks both
	 * a page's fragment and its tab title.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFrag(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}

	private void showDialog(){

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.set_affiliate_dialog, (ViewGroup) findViewById(R.id.set_affiliate_dialog));
		dialogBuilder.setView(dialogView);

		final EditText jidEdit = (EditText) dialogView.findViewById(R.id.jid);

		// The spinner labels are localized strings, listed in the same order as the tabs.
		String[] arraySpinner = new String[] {
				getString(R.string.owner), getString(R.string.admin), getString(R.string.member), getString(R.string.Blocked) };

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_textview, arraySpinner);
		adapter.setDropDownViewResource(R.layout.spinner_textview);

		final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
		spinner.setAdapter(adapter);

		final Button add =(Button) dialogView.findViewById(R.id.positive_button);
		final Button close =(Button) dialogView.findViewById(R.id.close_button);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		add.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {

				String label = (String) spinner.getSelectedItem();
				// Maps the chosen label back to the affiliation value by comparing it with the
				// same string resources. For example, the Blocked label becomes "outcast". If no
				// label matches, the value stays empty.
				String affiliation = "";
				if ( label.equals( getString(R.string.owner) ) ) affiliation="owner";
				else if ( label.equals( getString(R.string.admin) ) ) affiliation="admin";
				else if ( label.equals( getString(R.string.member) ) ) affiliation="member";
				else if ( label.equals( getString(R.string.Blocked) ) ) affiliation="outcast";

				MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
				// The typed text is used as the address exactly as entered.
				item.setJid(jidEdit.getText().toString());

				MUCAdmin iq = new MUCAdmin();
				// Builds a SET request addressed to the room with one item that carries the new
				// affiliation.
				iq.setType(IQ.Type.SET);
				iq.setTo(muc.getRoom());
				iq.addItem(item);

				// The dialog is closed before the packet is sent on the account's connection.
				dialog.cancel();

				MelodyService.getInstance().getConnection(account).sendPacket(iq);

				// This action and extra match NoneFragment's filter, so its outcast list reloads
				// if that fragment is resumed.
				Intent intent = new Intent("com.eldezo.android.UPDATE");
				intent.putExtra("updatex",true);
				Owner.this.sendBroadcast(intent);
			}
		});

		// Close only dismisses the dialog; it sends nothing.
		close.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

}
