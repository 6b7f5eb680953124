/*
 * Main screen of the chat client: it starts MelodyService, shows friends, chats and rooms in three
 * swipeable tabs, and keeps the toolbar's status icon and progress spinner in step with the
 * connection. Broadcast receivers are registered in onResume and unregistered in onPause; they
 * refresh the launcher badge, show connection errors and react to disconnects. The toolbar menu
 * drives connect and disconnect, account removal, search filtering across the three lists, and
 * dialogs for support messages and rooms. JoinRoom joins a multi-user chat off the UI thread. Its
 * result toast buttons feed back into onButtonClickListener, which can retry the join, ask for a
 * new nick or reconnect.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Conference;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.ChatsNewx;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.ContactListAdapterx;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.MemberAdapter.Member;
import com.eldezo.android.MemberAdapter.SerashUser.SerashUsers;
import com.eldezo.android.MemberAdapter.profail.ProfailActivitynew;
import com.eldezo.android.MyExceptionHandler;
import com.eldezo.android.Notify;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.list.MucParticipantStatusListener;
import com.eldezo.android.room.Rooms;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";


    /**
     * Static so that the static helpers showConnecting, showOffline and showConnectionState can
     * reach the views without an activity instance; they stay null until onCreate has run.
     */
    private static Toolbar toolbar;
    private static ProgressBar progressBar;

    /**
     * Progress toast shown while JoinRoom runs. It is held so onPostExecute can dismiss it once
     * the join finishes.
     */
    private SuperActivityToast supertoast;

    /**
     * Private preferences file "com.MeloDyTalk.chatr". The room callbacks open the same file again
     * to read and write per-room nick and password keys.
     */
    public static SharedPreferences pref;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    DrawerLayout drawer;
    SearchView searchView = null;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver closeNet;
    private BroadcastReceiver incomingCallReceiver;
    private BroadcastReceiver errorReceiver;
    /**
     * Status icon item from the toolbar menu, assigned in onCreateOptionsMenu. Until then it is
     * null, and showConnectionState does nothing.
     */
    private static MenuItem statuszx;
    /**
     * When true, the back button only hides ContactListAdapterx.avroomlyut and clears this flag,
     * instead of closing the activity.
     */
    public static boolean avroom = false;
    /**
     * Last presence mode read from default preferences ("available", "chat", "away", "xa" or
     * "dnd"); it picks the status icon.
     */
    private static String mode;

    public static String Mby = "z";

    /**
     * Request code passed to startActivityForResult by the mtgr menu item.
     */
    private static final int ACTIVITY_PREFERENCES = 10;
    private SharedPreferences prefs;
    private MelodyService service;


    /**
     * Room last handled by JoinRoom.onPostExecute. The "re-enter" dialog (button tag 2) joins this
     * room again with a new nick.
     */
    private String FullRoom = "";
    /**
     * Suffix for the "nick_" and "password_" preference keys that the tag 1 button reads before
     * rejoining.
     */
    private String JidRoom = "";


    private static CoordinatorLayout coordinatorLayout;


    /**
     * Three drawable ids for the three tabs, all set to the same icon.
     */
    private int[] tabIcons = {
            R.drawable.emoji_people2,
            R.drawable.emoji_people2,
            R.drawable.emoji_people2
    };


    private MeloDyTalkApp customApp;


    SublimeMenu firstMenu;
    SublimeMenu secondMenu;

    /**
     * Bundle keys under which the two SublimeMenu objects are read back in onCreate.
     */
    final String SS_KEY_MENU_1 = "ss.key.menu.1";
    final String SS_KEY_MENU_2 = "ss.key.menu.2";


    private boolean onCreateSUCCESS = false;
    /**
     * Repeating timer: on each tick it checks free native heap, and when the countdown ends it
     * starts itself again, so it runs until cancelled.
     */
    private class clearMemoryCountDownTimer extends CountDownTimer {

        public clearMemoryCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Restart to keep watching the native heap
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Below 100000 bytes of free native heap, each tick asks the JVM for a collection.
            if(Debug.getNativeHeapFreeSize() < 100000) {
                clearMemory();
            }
        }

        void clearMemory() {
            System.gc();
        }
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState) {

        super.onCreate( savedInstanceState);

        // Keep this cast: getApplication must return MeloDyTalkApp, or a ClassCastException ends
        // onCreate.
        customApp = (MeloDyTalkApp) getApplication();

        // Installs MyExceptionHandler for uncaught exceptions on any thread of the process, not
        // just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(MainActivity.this));
        pref = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);


        // restore the saved menus
        if (savedInstanceState != null) {
            // Each menu is restored only if its key was saved, so a bundle holding one key leaves
            // the other field null.
            if (savedInstanceState.containsKey(SS_KEY_MENU_1)) {
                firstMenu = savedInstanceState.getParcelable(SS_KEY_MENU_1);
            }
            if (savedInstanceState.containsKey(SS_KEY_MENU_2)) {
                secondMenu = savedInstanceState.getParcelable(SS_KEY_MENU_2);
            }
        }

        // The service is started before getInstance is read. getInstance may still return null if
        // the service has not been created yet, and onResume and the menu code use this field
        // without a null check.
        startService(new Intent(this, MelodyService.class));
        service = MelodyService.getInstance();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        setContentView(R.layout.activity_main);


        progressBar = (ProgressBar) findViewById(R.id.progressBar1x1);
        // Tints the indeterminate spinner orange with SRC_IN, so only the drawable's own pixels
        // take the colour. The spinner stays hidden until showConnecting makes it visible.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332, PorterDuff.Mode.SRC_IN);

        progressBar.setVisibility(View.GONE);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);



        // setupViewPager must run before setupWithViewPager, because the tabs are built from the
        // adapter's page titles.
        viewPager =  findViewById(R.id.viewpagerx);

        setupViewPager( viewPager);

        tabLayout =  findViewById(R.id.tabsx);


        // Index 1 is the Chats tab, given the order used in setupViewPager (friends 0, chats 1,
        // rooms 2).
        viewPager.setCurrentItem(1);
        tabLayout.setSelectedTabIndicatorHeight(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xFFFFFCFA);



        File f = new File(Constants.PATH_SMILES + "/default/table.xml");
        File f1 = new File(Constants.PATH_SMILES + "/default/icondef.xml");
        // The bundled emoticons are copied only when both definition files are missing. If either
        // one exists, the copy is skipped even if the folder is incomplete.
        if (!f.exists() && !f1.exists()) {
            new CreateDefaultSmiles().execute();
        }



    }




    /**
     * Sums the positive unread counters of all contacts in the global list. Zero or negative
     * counters are skipped, so counts 3, 0 and 2 give 5. If the listener or its list is null, the
     * NullPointerException is caught and 0 is returned.
     */
    public static int getUnreadTotal() {

        try {
            int total = 0;
            for (Contactx contact : Global.contactListenerx.mContactList) {
                if (contact.cunt > 0 ) {
                    total += contact.cunt;
                }

            }
            return total;
        } catch (NullPointerException ed) {
            ed.printStackTrace();
            return 0;
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);


        // Looks for at least one account row with enabled = '1'. Without one, the app cancels all
        // notifications, stops the service and kills the process instead of showing an empty main
        // screen.
        Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);

        if (c == null || (c.getCount() < 1)) {
            if (c != null) {
                c.close();
            }
            Notify.cancelAll(MainActivity.this);
           stopService(new Intent(this, MelodyService.class));

            MainActivity.this.finish();
            System.exit(0);
        }
        // Reached only when the cursor is non-null, because the branch above exits the process
        // otherwise.
        c.close();

        // autoStatus marks a presence the service changed by itself. Coming to the foreground
        // clears it and resends the saved presence with its original status text and mode.
        if ((service.autoStatus)) {
            service.autoStatus = false;
            service.sendPresence(service.oldPresence.getStatus(), service.oldPresence.getMode().name(), 0);
        }

        // Theme colours come from default preferences, and fall back to dark teal for the toolbar
        // and tabs and a darker teal for the status bar.
        int toolbarColor = prefs.getInt("tollb_arcolorxcgg", 0xFF00796B);
        int tabsColor = prefs.getInt("taplyot_arcolorcvtr", 0xFF00796B);
        int statusBarColor = prefs.getInt("tollb_timexd", 0xFF00695C);

        toolbar.setBackgroundColor(toolbarColor);

        tabLayout.setBackgroundColor(tabsColor);

        int titleColor = prefs.getInt("tollb_textty", 0xFFFFFFFF);
        toolbar.setTitleTextColor(titleColor);

        // Selected and unselected tabs get the same title colour, because a single-colour
        // ColorStateList is used.
        tabLayout.setTabTextColors(ColorStateList.valueOf(titleColor));
        // setStatusBarColor needs API 21, and the window must draw system bar backgrounds for the
        // colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = MainActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        // Shows the "error" extra of an ERROR broadcast in a long Snackbar. It assumes the intent
        // has extras, since getExtras is used without a null check.
        errorReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String error = bundle.getString("error");
                Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        };


        // CONNECTION_CLOSED broadcasts go to showOffline with their "msg" extra; a missing extra
        // becomes an empty message there.
        closeNet = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String msg = intent.getStringExtra("msg");

                showOffline(msg);


            }
        };
        // Every UPDATE, NEW_MESSAGE or PRESENCE_CHANGED broadcast recomputes the unread total and
        // puts it on the launcher icon, or removes the badge at zero. If the contact list changes
        // while it is being summed, the ConcurrentModificationException is caught and the badge is
        // left as it was.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                service = MelodyService.getInstance();
                try {
                    if (MainActivity.getUnreadTotal() > 0) {
                            ShortcutBadger.applyCount(MainActivity.this, MainActivity.getUnreadTotal());
                    } else {
                        ShortcutBadger.removeCount(MainActivity.this);

                    }

                } catch (ConcurrentModificationException ed) {
                    ed.printStackTrace();
                }
            }
        };

        incomingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


            }
        };


        // One receiver is registered under three separate filters; the single unregisterReceiver
        // call in onPause removes all three.
        registerReceiver(updateReceiver, new IntentFilter("com.eldezo.android.UPDATE"));
        registerReceiver(updateReceiver, new IntentFilter("com.eldezo.android.NEW_MESSAGE"));
        registerReceiver(updateReceiver, new IntentFilter("com.eldezo.android.PRESENCE_CHANGED"));


        registerReceiver(errorReceiver, new IntentFilter("com.eldezo.android.ERROR"));
        registerReceiver(closeNet, new IntentFilter("com.eldezo.android.CONNECTION_CLOSED"));
        // Every receiver registered here must be unregistered in onPause. Without that pairing,
        // each resume would add duplicate registrations and leak the old receivers.
        registerReceiver(incomingCallReceiver, new IntentFilter("com.eldezo.android.INCOMING_CALL"));


        service = MelodyService.getInstance();
        // "me" is passed as the current jid while this screen is in front.
        service.setCurrentJid("me");

        if (service != null)
            service.resetTimer();

        // Runs again here so the icon and spinner match the connection after returning from other
        // screens.
        showConnectionState();


        Bundle params = new Bundle();
        params.putString("jid", "");
        // Sends event 266 "CONTACT_UPDATED" with an empty jid through the global event listener.
        Global.eventListener.sendEvent(266, "CONTACT_UPDATED", params, null);


    }

    @Override
    public void onPause() {
        super.onPause();

        // Must match the registrations made in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(closeNet);
        unregisterReceiver(incomingCallReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);


        // Local variable that shadows the searchView field, so the field keeps its null value.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_searchv).getActionView();
        statuszx = menu.findItem(R.id.statuszx);


        // The admin item is shown only when the local part of the logged-in account is "admin",
        // "owner" or "moderator". For example, "owner@host" splits to "owner" and the item is
        // shown.
        final MenuItem adminItem = menu.findItem(R.id.admin);
        String account = MelodyService.accuntsfull;
        String[] parts = account.split("\\@");
        if (parts[0].equals("admin") || parts[0].equals("owner") || parts[0].equals("moderator")) {
            adminItem.setVisible(true);
        } else {
            adminItem.setVisible(false);

        }


        // Same icon choice as showConnectionState. An unknown mode string leaves the icon
        // unchanged, and an unauthenticated service shows the offline icon.
        if (service.isAuthenticated()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            mode = prefs.getString("currentMode", "available");
            String status = prefs.getString("currentStatus", null);
            service.setGlobalState(status);
            // Broadcasting UPDATE after restoring the stored status also refreshes the launcher
            // badge through updateReceiver.
            service.sendBroadcast(new Intent("com.eldezo.android.UPDATE"));

            if (mode.equals("available")) {
                statuszx.setIcon(R.drawable.status_online);
            } else if (mode.equals("chat")) {
                statuszx.setIcon(R.drawable.status_chat);
            } else if (mode.equals("away")) {
                statuszx.setIcon(R.drawable.status_away);
            } else if (mode.equals("xa")) {
                statuszx.setIcon(R.drawable.status_xa);
            } else if (mode.equals("dnd")) {
                statuszx.setIcon(R.drawable.status_dnd);
            }

            progressBar.setVisibility(View.GONE);


        } else {

            statuszx.setIcon(R.drawable.status_ofline);

        }


        // Filter the lists as the search text changes
        if (null != searchView) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String s) {
                    // Filtering runs on the UI thread via the service. Friends and chats are
                    // always filtered. Rooms are filtered only when their adapter exists and the
                    // text is non-null; otherwise event 7 is sent instead.
                    service.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Member.mAdapter.getFilter().filter(s);
                                    if (Rooms.mAdapter != null && s != null) {
                                        Rooms.mAdapter.setFilter(s);
                                    } else {
                                        Bundle params = new Bundle();
                                        Global.eventListener.sendEvent(7, "", params, null);
                                    }
                                    ChatsNewx.mAdapter.setFilter(s);
                                }
                            }
                    );
                    return true;
                }
            });

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every handled item and false from default, so unhandled ids go on to
        // other handlers.
        switch (item.getItemId()) {
            case R.id.accounts:
                // Disconnects first, then deletes every account row before opening the login
                // screen. The next onResume of this activity then finds no enabled account and
                // exits.
                service.disconnect();
                getContentResolver().delete(MelodyProvider.ACCOUNT_URI, null, null);
                startActivity(new Intent(this, rxsem.class));
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                break;

            case R.id.frinds_search:
                startActivityForResult(new Intent(this, SerashUsers.class), 5);
                break;
            case R.id.statuszx:
                // The status item toggles the connection. When offline, the dialog's positive
                // button connects. When online, it disconnects and sets the offline icon straight
                // away. Each button also requests an interstitial ad unless "remove_ad" is set.
                if (!service.isAuthenticated()) {
                    android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    View mView = getLayoutInflater().inflate(R.layout.alertdialog_custom_view, null);

                    mBuilder.setView(mView);
                    Button positivebutton = (Button) mView.findViewById(R.id.positive_button);
                    Button close_button = (Button) mView.findViewById(R.id.close_button);
                    final android.support.v7.app.AlertDialog dialog = mBuilder.create();
                    positivebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!prefs.getBoolean("remove_ad", false)) {
                                showOrNotAds(onCreateSUCCESS);
                            }
                            dialog.cancel();
                            service.connect();

                        }
                    });
                    close_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!prefs.getBoolean("remove_ad", false)) {
                                showOrNotAds(onCreateSUCCESS);
                            }
                            dialog.cancel();

                        }
                    });
                    dialog.show();


                } else {
                    android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    View mView = getLayoutInflater().inflate(R.layout.alertdialog_custom_cancel, null);

                    mBuilder.setView(mView);
                    Button positivebutton = (Button) mView.findViewById(R.id.positive_button);
                    Button close_button = (Button) mView.findViewById(R.id.close_button);
                    final android.support.v7.app.AlertDialog dialog = mBuilder.create();
                    positivebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            if (!prefs.getBoolean("remove_ad", false)) {
                                showOrNotAds(onCreateSUCCESS);
                            }
                            service.disconnect();
                            statuszx.setIcon(R.drawable.status_ofline);

                        }
                    });
                    close_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!prefs.getBoolean("remove_ad", false)) {
                                showOrNotAds(onCreateSUCCESS);
                            }
                            dialog.cancel();

                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.mProfile:
                startActivity(new Intent(MainActivity.this, ProfailActivitynew.class));
                break;
            case R.id.support:
                MainActivity.this.addDialog(MainActivity.this);
                break;
            case R.id.exit:
                // When "DeleteHistory" is true, all message rows are deleted before shutdown. Then
                // notifications are cleared, the service is stopped and the process exits.
                if (prefs.getBoolean("DeleteHistory", false)) {
                    getContentResolver().delete(MelodyProvider.CONTENT_URI, null, null);
                }

                Notify.cancelAll(MainActivity.this);
                stopService(new Intent(this, MelodyService.class));

                MainActivity.this.finish();
                System.exit(0);
                break;

            case R.id.home:

                MainActivity.this.finish();

                break;
            case R.id.add:

                Member.addDialog(MainActivity.this, null);
                break;
            case R.id.admin:

                startActivity(new Intent(MainActivity.this, SDiscovery.class));


                break;
            case R.id.mtgr:

                // Starts the class named service and expects a result under ACTIVITY_PREFERENCES.
                startActivityForResult(new Intent(MainActivity.this, service.class), ACTIVITY_PREFERENCES);
                break;

            case R.id.add_rooms:

                RoomDialog.AddDialog(MainActivity.this);

                break;
            case R.id.prefs:

                startActivityForResult(new Intent(this, Preferences.class), 3);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Support-message dialog. The text is capped at 100 characters. An empty message shows an
     * error on the field and keeps the dialog open; otherwise the text goes to
     * service.sendMessageSupport and a toast confirms it. An ad is requested on every press,
     * including empty ones, unless "remove_ad" is set.
     */
    public void addDialog(Activity activity) {

        AlertDialog.Builder alertadd = new AlertDialog.Builder(activity);
        LayoutInflater factory = activity.getLayoutInflater();
        final View view = factory.inflate(R.layout.activity_contact_page, (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText groupEdit = (EditText) view.findViewById(R.id.help_description_tv);

        groupEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        groupEdit.setLineSpacing(2, 1);


        alertadd.setView(view);

        Button sendButton = (Button) view.findViewById(R.id.help_description_button);


        final AlertDialog dialog = alertadd.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!prefs.getBoolean("remove_ad", false)) {
                    showOrNotAds(onCreateSUCCESS);
                }
                if (groupEdit.getText().toString().length() < 1) {

                    groupEdit.setError(getString(R.string.Iforgottowritethemessage));
                    groupEdit.setHintTextColor(Color.parseColor("#110F10"));
                } else {
                    dialog.cancel();

                    service.sendMessageSupport(groupEdit.getText().toString());
                    Toast.makeText(activity, MainActivity.this.getString(R.string.Messagesentsuccessfully), Toast.LENGTH_LONG).show();

                }

            }
        });
        dialog.show();

    }


    /**
     * Joins a multi-user chat room off the UI thread. doInBackground returns null on success or a
     * message to show on failure. onPostExecute either opens the room's chat screen or shows an
     * error toast whose button tag chooses the follow-up in onButtonClickListener.
     */
    public class JoinRoom extends AsyncTask<Void, Void, String> {

        private String group;
        private String nick = "";
        private String password;

        public JoinRoom(final String group, String nick, String password) {
            super();
            this.group = group;
            this.nick = nick;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String accountJid = MelodyService.accuntsfull;


            XMPPConnection conn = MainActivity.this.service.getConnection(accountJid);

            // With no connection for the current account, it returns the localised "not connected"
            // text. onPostExecute matches that text to offer a reconnect button.
            if (conn == null)
                return getString(R.string.notconnectedtotheprogram);

            // Removes any stale MultiUserChat for this room before registering the new one, so the
            // map holds only the instance that joins below.
            while (MainActivity.this.service.getConferencesHash(accountJid).containsKey(group)) {
                MainActivity.this.service.getConferencesHash(accountJid).remove(group);
            }

            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas means the server is asked for no earlier room messages on join.
            history.setMaxStanzas(0);

            final MultiUserChat muc = new MultiUserChat(conn, group);
            muc.addParticipantStatusListener(new MucParticipantStatusListener(accountJid, group));

            MainActivity.this.service.getConferencesHash(accountJid).put(group, muc);
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus(MainActivity.this.prefs.getString("currentStatus", ""));
            // The stored mode must be the exact name of a Presence.Mode constant; any other value
            // makes valueOf throw before the try block.
            presence.setMode(Presence.Mode.valueOf(MainActivity.this.prefs.getString("currentMode",
                    "available")));

            try {
                // Waits up to 10000 ms for the join. The room is recorded in the
                // joined-conferences map only if it is not already there, so an existing
                // Conference with an older nick is kept.
                muc.join(nick, password, history, 10000L, presence);

                if (!MainActivity.this.service.getJoinedConferences(accountJid).containsKey(group)) {
                    Conference jc = new Conference(group,
                            nick,
                            password);
                    MainActivity.this.service.getJoinedConferences(accountJid).put(group, jc);

                }
            } catch (Exception e) {

                // Maps the failure text to a friendlier message: text containing "400" gives the
                // invalid-name string, "999" gives the name-already-in-room string, and anything
                // else is returned as is (possibly null, which is then treated as success).
                if (e.getLocalizedMessage() != null
                        && e.getLocalizedMessage().contains("400")) {
                    return getString(R.string.Yournameisnotvalidforlogin);
                } else if (e.getLocalizedMessage() != null
                        && e.getLocalizedMessage().contains("999")) {
                    return getString(R.string.Thisnameisintheroom);
                } else
                    return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            MainActivity.this.supertoast = SuperActivityToast.create(MainActivity.this, new Style(), 3);
            MainActivity.this.supertoast.setButtonIconResource(R.drawable.icon_msg)
                    .setProgressBarColor(Color.WHITE).setText(getString(R.string.Joiningtheroom)).setDuration(8500)
                    .setFrame(2).setColor(PaletteUtils.getSolidColor("9E9E9E"))
                    .setAnimations(4).show();

        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            // Stored whether or not the join worked, so the re-enter button (tag 2) targets this
            // same room.
            FullRoom = group;


            if (MainActivity.this.supertoast != null) MainActivity.this.supertoast.dismiss();

            if (errorMsg != null) {


                // The not-connected error gets a button with tag 3, which reconnects. Every other
                // error gets tag 2, which opens the re-enter dialog with a new nick.
                if (errorMsg.contains(MainActivity.this.getString(R.string.notconnectedtotheprogram))) {
                    SuperActivityToast.create(MainActivity.this, new Style(), 2)
                            .setButtonIconResource(R.drawable.icon_msg)
                            .setProgressBarColor(Color.WHITE)
                            .setOnButtonClickListener("good_tag_name", 3, onButtonClickListener)
                            .setButtonText(getString(R.string.Contacttheprogram))
                            .setButtonIconResource(R.drawable.ic_undo)
                            .setProgressBarColor(Color.BLUE)
                            .setText(errorMsg).setDuration(8500)
                            .setFrame(2)
                            .setColor(PaletteUtils.getSolidColor("F44336"))
                            .setAnimations(3).show();
                } else {
                    SuperActivityToast.create(MainActivity.this, new Style(), 2)
                            .setButtonIconResource(R.drawable.icon_msg)
                            .setProgressBarColor(Color.WHITE)
                            .setOnButtonClickListener("good_tag_name", 2, onButtonClickListener)
                            .setButtonText(getString(R.string.Re_enter))
                            .setButtonIconResource(R.drawable.ic_undo)
                            .setProgressBarColor(Color.BLUE)
                            .setText(errorMsg).setDuration(2750)
                            .setFrame(2)
                            .setColor(PaletteUtils.getSolidColor("F44336"))
                            .setAnimations(3).show();

                }

            } else {
                // On success, opens the chat screen for the room, passing the current account and
                // the room jid.
                Intent it = new Intent(MainActivity.this, ActivityChatDetails.class);
                it.putExtra("account", MelodyService.accuntsfull);

                it.putExtra("jid", group);

                MainActivity.this.startActivity(it);

            }
        }
    }
    /**
     * Handles the buttons on JoinRoom's error toasts by tag: 1 rejoins JidRoom with stored
     * credentials, 2 asks for a new nick and rejoins FullRoom, 3 reconnects the service. Any other
     * tag only requests an ad.
     */
    private final SuperActivityToast.OnButtonClickListener onButtonClickListener = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View view, int tag) {
            if (!prefs.getBoolean("remove_ad", false)) {
                showOrNotAds(onCreateSUCCESS);
            }
            if (tag == 1) {

                SharedPreferences roomPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                // Default nick is the account's local part, for example "bob" from "bob@host", and
                // it is replaced by a stored "nick_" value when one exists.
                String nick = getJid(MelodyService.accuntsfull);

                String password = "";


                Map<String, ?> keys = roomPrefs.getAll();

                // The loop only decides whether to read the keys. Any key that contains "nick_" +
                // JidRoom triggers a read of that exact key, and a read of a missing key returns
                // an empty string.
                for (Map.Entry<String, ?> entry : keys.entrySet()) {

                    if (entry.getKey().contains("nick_" + JidRoom)) {
                        nick = roomPrefs.getString("nick_" + JidRoom, "");
                    }
                    if (entry.getKey().contains("password_" + JidRoom)) {
                        password = roomPrefs.getString("password_" + JidRoom, "");
                    }
                }


                new JoinRoom(JidRoom, nick, password).execute();
            } else if (tag == 2) {

                AlertDialog.Builder alertadd = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater factory = MainActivity.this.getLayoutInflater();
                final View dialogView = factory.inflate(R.layout.add_room_dialog, (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));
                final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.pass);
                final EditText roomEdit = (EditText) dialogView.findViewById(R.id.room_name);
                final EditText nickEdit = (EditText) dialogView.findViewById(R.id.nick_name);
                TextView title = (TextView) dialogView.findViewById(R.id.title);
                CheckBox autojoin = (CheckBox) dialogView.findViewById(R.id.auto_join);

                title.setText(MainActivity.this.getString(R.string.Reentertheroom));

                nickEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                Button okButton = (Button) dialogView.findViewById(R.id.positive_button);
                Button closeButton = (Button) dialogView.findViewById(R.id.close_button);

                alertadd.setView(dialogView);

                final AlertDialog dialog = alertadd.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                // Only the nick field is shown; the room is FullRoom and the password is always
                // empty.
                passwordEdit.setVisibility(View.GONE);
                autojoin.setVisibility(View.GONE);
                roomEdit.setVisibility(View.GONE);


                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        if (nickEdit.getText().toString().length() < 1) {

                            nickEdit.setError("ادخلت اسم خاطئ");
                            nickEdit.setHintTextColor(Color.parseColor("#110F10"));
                        } else {
                            dialog.cancel();
                            // The join is started before the nick is saved. The new nick is
                            // written under "nick_" + FullRoom only when some stored key contains
                            // "room_" + FullRoom, so rooms without such a key keep no nick.
                            new JoinRoom(FullRoom, nickEdit.getText().toString(), "").execute();
                            SharedPreferences roomPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);

                            Map<String, ?> keys = roomPrefs.getAll();

                            for (Map.Entry<String, ?> entry : keys.entrySet()) {

                                if (entry.getKey().contains("room_" + FullRoom)) {
                                    SharedPreferences.Editor editor = roomPrefs.edit();
                                    editor.putString("nick_" + FullRoom, nickEdit.getText().toString());
                                    editor.apply();
                                }

                            }

                        }

                    }
                });


                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.cancel();

                    }
                });
                dialog.show();

            } else if (tag == 3) {

                service.connect();
            }
        }
    };


    public static String getJid(String s) {

        String jid;
        if (!s.contains("conference")) {

            String[] parts = s.split("\\@");
            jid = parts[0];
        } else {
            if ("".equals(StringUtils.parseResource(s))) {
                String[] parts = s.split("\\@");

                jid = parts[0];

            } else {
                jid = s.replaceAll("@conference.chat.example/", "_");
            }
        }

        return jid;
    }

    /**
     * Adds the pages in the order friends, chats, rooms, and the adapter's positions follow that
     * order. onCreate's setCurrentItem(1) depends on it.
     */
    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new Member(), this.getString(R.string.friends_a));
        adapter.addFrag(new ChatsNewx(), this.getString(R.string.Chats_a));

        adapter.addFrag(new Rooms(), this.getString(R.string.rooms_a));

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists, indexed by page position. addFrag must be
     * called before the adapter is set on the pager, because getCount reads the list size.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        SparseArray<Fragment> fragments = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the fragment the FragmentManager actually attached at each position. After a
            // restore, this can be a re-created instance rather than the one held in
            // mFragmentList.
            Fragment frame = (Fragment) super.instantiateItem(container, position);
            fragments.append(position, frame);
            return frame;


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

    /**
     * Shows the connection spinner; it does nothing until onCreate has set progressBar.
     */
    public static void showConnecting() {


            if (progressBar != null) {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }



    }



    /**
     * Null text becomes an empty string. Nothing happens until progressBar exists. Otherwise it
     * sets the offline icon when the menu exists, hides the spinner and shows an indefinite
     * Snackbar with yellow text, whose red action button shows a short second Snackbar.
     */
    public static void showOffline(String text) {
        if (text == null) text = "";

            if(progressBar != null) {
                if (statuszx != null)
                    statuszx.setIcon(R.drawable.status_ofline);
                progressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok_a, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Snackbar.make(coordinatorLayout, "EldeZo", Snackbar.LENGTH_SHORT).show();
                    }
                });
                snackbar.setActionTextColor(Color.RED);
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(Color.YELLOW);
                snackbar.show();
            }

    }

    /**
     * Static so that code without this activity instance can refresh the status icon. It acts only
     * after both onCreate and onCreateOptionsMenu have run, because it needs both progressBar and
     * statuszx.
     */
    public static void showConnectionState() {

        MelodyService servicez = MelodyService.getInstance();

        if(statuszx != null && progressBar != null) {

            // When authenticated, it reapplies the stored status and broadcasts UPDATE before
            // picking the icon; either way the spinner is hidden.
            if (servicez.isAuthenticated()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(servicez);
                mode = prefs.getString("currentMode", "available");
                String status = prefs.getString("currentStatus", null);

                servicez.setGlobalState(status);
                servicez.sendBroadcast(new Intent("com.eldezo.android.UPDATE"));

                if (mode.equals("available")) {
                    statuszx.setIcon(R.drawable.status_online);
                } else if (mode.equals("chat")) {
                    statuszx.setIcon(R.drawable.status_chat);
                } else if (mode.equals("away")) {
                    statuszx.setIcon(R.drawable.status_away);
                } else if (mode.equals("xa")) {
                    statuszx.setIcon(R.drawable.status_xa);
                } else if (mode.equals("dnd")) {
                    statuszx.setIcon(R.drawable.status_dnd);
                }
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                statuszx.setIcon(R.drawable.status_ofline);
            }
        }
    }


    /**
     * Copies every file under the app's "emotion" assets folder into the default emoticon
     * directory, keeping each file name.
     */
    private class CreateDefaultSmiles extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            File defDir = new File(Constants.PATH_SMILES + "/default");
            // The directory is created first so that the FileOutputStream for each file can open
            // its path.
            defDir.mkdirs();


            try {
                AssetManager assManager = getAssets();
                String[] files = assManager.list("emotion");
                for (String file : files) {
                    InputStream is = assManager.open("emotion/" + file);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    FileOutputStream fos = new FileOutputStream(Constants.PATH_SMILES + "/default/" + file);
                    fos.write(buffer);
                    fos.close();
                }
            } catch (Exception e) {
            }


            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {
        }
    }

    /**
     * Returns the in-memory account when it is longer than three characters. Otherwise it returns
     * the trimmed "jid" of the first enabled account row, or null when there is none. The cursor
     * is closed on each path.
     */
    public String getMyAccount() {
        if (MelodyService.accuntsfull.length() > 3) {
            return MelodyService.accuntsfull;
        }
        Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String myAccount = c.getString(c.getColumnIndex("jid")).trim();
            c.close();
            return myAccount;
        }
        if (c != null)
            c.close();
        return null;
    }


    @Override
    public void onBackPressed() {
        // While the room overlay is open, back only hides it; otherwise the activity is finished.
        if (avroom) {


                avroom = false;
                ContactListAdapterx.avroomlyut.setVisibility(View.GONE);

        } else {
            super.onBackPressed();
            MainActivity.this.finish();
        }
    }


    /////////////////////////ads///////////////////////////////
    private InterstitialAd mInterstitialAd = null;



    /**
     * Initialises the ads SDK, creates a new interstitial and loads it. The listener shows the ad
     * as soon as loading completes. A second request is sent on the same object after the listener
     * is attached. Synchronized, so overlapping calls on this activity do not interleave while
     * mInterstitialAd is replaced.
     */
    public synchronized void loadOrShowInterstAd(){

        MobileAds.initialize(MainActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mInterstitialAd = new InterstitialAd(MainActivity.this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if( mInterstitialAd.isLoaded()){

                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

            }

        });

        AdRequest adRequests = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequests);
    }
    /**
     * The flag argument is not read; every call goes straight to loadOrShowInterstAd.
     */
    private void showOrNotAds(boolean onCreateSUCCESS){
        loadOrShowInterstAd();
    }


}
