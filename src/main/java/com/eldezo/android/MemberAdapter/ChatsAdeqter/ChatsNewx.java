/*
 * Shows the user's recent conversations and rooms from the shared Global.contactListenerx list,
 * opens a chat when an entry is tapped, and offers delete or export when one is long-pressed.
 * Tapping a room the current account has not joined shows a toast whose button runs JoinRoom. Any
 * toast button routes into the single onButtonClickListener, which picks its action from the
 * button id. Pull-to-refresh runs Init, which reads the newest stored message for each jid and
 * adds entries the shared list lacks. The fragment registers for events in onCreateView and
 * onResume, unregisters in onPause and onDestroyView, and refreshes the adapter for event codes 4,
 * 5 and 266. The static service, prefs, supertoast and mAdapter fields are shared by the fragment,
 * its tasks and its static helpers.
 */
package com.eldezo.android.MemberAdapter.ChatsAdeqter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BuildConfig;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.melnykov.fab.FloatingActionButton;
import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.Conference;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MessageItem;
import com.eldezo.android.Notify;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.list.MucParticipantStatusListener;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.talk.EventObserver;
import com.eldezo.android.talk.Global;
import com.eldezo.android.xl.CommonTime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Fragment listing the recent chats and rooms.
 */

@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class  ChatsNewx extends Fragment implements EventObserver, SwipeRefreshLayout.OnRefreshListener {

    public static String Eyo = "n";

    /**
     * Replaced on every onCreateView and notified from event callbacks, onResume and Init; being
     * static, it is the adapter of the most recently created view.
     */
    public static ContactListAdapterx mAdapter;
    private static final int ID_SEARCH = 3;
    private static final int ID_OK = 6;
    private static final int ID_UP = 1;
    private static final int ID_DOWN = 2;
    private static final int ID_ERASE = 5;
    private static final int ID_INFO = 4;
    /**
     * Set in onCreateView; JoinRoom reads the saved presence status and mode from it, so a join
     * must not start before the view has been created.
     */
    private static SharedPreferences prefs;
    /**
     * The join-room prompt and JoinRoom's progress toast share this field; JoinRoom.onPostExecute
     * dismisses whatever it holds and builds its result toast only when it is non-null.
     */
    private static SuperActivityToast supertoast;
    private String FullRoomz = "";
    private BroadcastReceiver updateReceiver, errorReceiver;
    /**
     * Set in onCreateView and again in several callbacks; onEvent, onResume, getMyAccount and the
     * tasks all call through it, so it must be set before any of them run.
     */
    private static MelodyService service;
    CoordinatorLayout snackbarCoordinatorLayout;
    CoordinatorLayout rootLayout;
    private SwipeRefreshLayout swipeRefreshLayout;


    private TextView fabtext1, fabtext2, fabtext3;
    /**
     * Set by JoinRoom.onPostExecute to the room just tried, so the re-enter dialog behind button 2
     * rejoins that same room.
     */
    private String FullRoom = "";
    private String FullRoomx = "";
    private ProgressBar pb_bluex, pb_blue;
    /**
     * Remembers the room tapped while not joined; button 1 of the prompt toast joins this room.
     */
    private String JidRoom = "";


    private ArrayList<View> mPagesx = new ArrayList<View>();
    private ListView listView;
    /**
     * Entry last tapped or long-pressed in the list.
     */
    private Contactx mContextContact;

    FloatingActionButton fab, fab1, fab2, fab3;
    LinearLayout tfab_1, tfab_2, tfab_3;


    Animation fab_t1_show;


    Animation hide_fab_1;
    Animation hide_fab_2;
    Animation hide_fab_3;
    Animation show_fab_1;
    Animation show_fab_2;
    Animation show_fab_3;

    private boolean FAB_Status = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The statics are resolved first because the click handlers, JoinRoom and getMyAccount all
        // read them.
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


	
        // The adapter wraps the shared mContactList itself, so entries added by Init or elsewhere
        // appear as soon as notifyDataSetChanged runs.
        mAdapter = new ContactListAdapterx(Global.contactListenerx.mContactList, getActivity(), true, true);

        View rootView = inflater.inflate(R.layout.chatsnew, null);







        listView = (ListView) rootView.findViewById(R.id.users_chats);
        mAdapter.notifyDataSetChanged();
        snackbarCoordinatorLayout = (CoordinatorLayout) rootView
                .findViewById(R.id.snackbarCoordinatorLayout);
        listView.setCacheColorHint(0xFFFF1C1A);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.blue3);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // Entries come from the shared list, so each item is a Contactx whose jid decides
                // whether to open a chat or prompt for a join.
                mContextContact = (Contactx) a.getItemAtPosition(i);
                String jid = mContextContact.jid;
                // A jid containing "conference" with an empty resource is treated as a room
                // itself; a room occupant, which carries a resource, goes to the plain-chat branch
                // below.
                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                    service = MelodyService.getInstance();
                    // Only rooms missing from the current account's joined-conference map get the
                    // join prompt; joined rooms open directly.
                    if (!service.getJoinedConferences(MelodyService.accuntsfull).containsKey(jid)) {
                        JidRoom = jid;

                        supertoast = SuperActivityToast.create(getActivity(),
                                new Style(), Style.TYPE_BUTTON);
                        if (supertoast != null) {
                            // Button id 1 makes onButtonClickListener start JoinRoom for JidRoom;
                            // the prompt closes on its own after 2750 ms.
                            supertoast
                                    .setButtonIconResource(R.drawable.icon_msg)
                                    .setProgressBarColor(
                                            Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 1, onButtonClickListener)
                                    .setButtonText(getString(R.string.join_room))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText(getString(R.string.nut_join_room))
                                    .setDuration(2750)
                                    .setFrame(Style.FRAME_KITKAT)
                                    .setColor(PaletteUtils.getSolidColor("F44336"))
                                    .setAnimations(3).show();

                        }
                    } else {
                        // The Contact lookup uses Global.contactListener, a different list from
                        // the one the adapter shows; the jid extra is sent as well.
                        Contact friend = Global.contactListener.getContact(mContextContact.jid);
                        Intent intent = new Intent(getActivity(),
                                ActivityChatDetails.class);
                        intent.putExtra(ActivityChatDetails.KEY_FRIEND, friend);
                        intent.putExtra("jid", mContextContact.jid);
                        startActivity(intent);
                    }
                } else {
                    Contact friend = Global.contactListener.getContact(mContextContact.jid);
                    Intent intent = new Intent(getActivity(),
                            ActivityChatDetails.class);
                    intent.putExtra(ActivityChatDetails.KEY_FRIEND, friend);
                    intent.putExtra("jid", mContextContact.jid);
                    startActivity(intent);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                // Returning true consumes the long press so the regular item click does not also
                // fire.
                service = MelodyService.getInstance();
                mContextContact = (Contactx) adapter.getItemAtPosition(position);

                showChatOptions(mContextContact.jid, MelodyService.accuntsfull, mContextContact.name);
                return true;
            }
        });
        listView.setAdapter(mAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });


        // Registers with the value 1230; onResume registers again after onPause has removed the
        // observer.
        Global.eventListener.addObserver(this, 1230);


        return rootView;
    }

    @Override
    public void onRefresh() {

        // Init reloads from the message store and stops the refresh spinner in its onPostExecute.
        new Init().execute();

    }

    /**
     * Shared handler for every toast button in this fragment: 1 joins JidRoom, 2 opens a dialog to
     * rejoin FullRoom under a new nick, 3 reconnects the service, 4 stops the service and ends the
     * process.
     */
    private final SuperActivityToast.OnButtonClickListener onButtonClickListener =
            new SuperActivityToast.OnButtonClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View view, int buttonId) {
                    if (buttonId == 1) {
                        Groupx in = Global.contactListenerroom
                                .getContact(JidRoom);
                        String nick;
                        if (in != null) {
                            nick = in.nick;
                        } else {
                            nick = getJid(MelodyService.accuntsfull);


                        }

                        // Joins with an empty password; JoinRoom takes its nick from the account
                        // name in its constructor.
                        new JoinRoom(JidRoom, "").execute();
                    } else if (buttonId == 2) {
                        // Reuses the add-room dialog layout with the password and room fields
                        // hidden, so only the nick can be edited.
                        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                getActivity());
                        LayoutInflater layoutInflater = getActivity()
                                .getLayoutInflater();
                        @SuppressLint("InflateParams") View bookmarksDialog = layoutInflater.inflate(
                                R.layout.add_room_dialog, (ViewGroup) getActivity().findViewById(R.id.bookmarks_dialog_linear));
                        final EditText pass = (EditText) bookmarksDialog.findViewById(R.id.pass);
                        final EditText room = (EditText) bookmarksDialog.findViewById(R.id.room_name);
                        final EditText nick = (EditText) bookmarksDialog.findViewById(R.id.nick_name);

                        TextView title = (TextView) bookmarksDialog.findViewById(R.id.title);
                        title.setText(getString(R.string.Reentertheroom));
                        // Caps the typed nick at 100 characters.
                        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

                        Button positiveButton = (Button) bookmarksDialog
                                .findViewById(R.id.positive_button);

                        Button closeButton = (Button) bookmarksDialog.findViewById(R.id.close_button);
                        builder.setView(bookmarksDialog);

                        final AlertDialog dialog = builder.create();
                        // The window exists only after create(), so the animation style is set
                        // between create and show.
                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        pass.setVisibility(View.GONE);
                        room.setVisibility(View.GONE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty nick sets an error on the field and returns, leaving
                                // the dialog open.
                                if (nick.getText().toString().length() < 1) {
                                    nick.setError("ادخلت اسم خاطئ");
                                    nick.setHintTextColor(Color.parseColor("#110F10"));
                                    return;
                                }
                                dialog.cancel();

                                // The JoinRoom started here joins under the nick typed into
                                // this dialog, not the account name its constructor takes.
                                JoinRoom again = new JoinRoom(FullRoom, "");
                                again.nick = nick.getText().toString();
                                again.execute();
                                // The new nick is stored as "nick_" plus FullRoom only when some
                                // key contains "room_" plus FullRoom, i.e. the room was saved
                                // earlier; it is written once for each matching key.
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                                for (String key : sharedPreferences.getAll().keySet()) {
                                    if (key.contains("room_" + FullRoom)) {

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("nick_" + FullRoom, nick.getText().toString());
                                        editor.apply();

                                    }
                                }
                            }

                        });
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });


                        dialog.show();

                    } else if (buttonId == 3) {
                        // Button 3 is offered when the join result carries the not-connected text.
                        service.connect();
                    } else if (buttonId == 4) {
                        // Button 4 cancels notifications and stops the service before finishing
                        // the activity, then System.exit ends the whole process.
                        Notify.cancelAll(getActivity());
                        getActivity().stopService(
                                new Intent(getActivity(), MelodyService.class));


                        getActivity().finish();
                        System.exit(0);
                    }
                }
            };



    @Override
    public void onEvent(int type, String jid, final Bundle extra, ChatsDetails details) {
        // Logs every incoming event type at error level, including ignored ones.
        Log.e("eventevent111", String.valueOf(type));
        // Callbacks may arrive off the main thread, so each refresh is posted through
        // service.runOnUiThread; code 4, sent by the delete action in showChatOptions, posts one
        // refresh and returns, and unlisted codes return without any refresh.
        switch (type) {
            case 4:
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                return;
            case 5:
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 266:
                break;


            default:
                return;
        }
        // Events 5 and 266 refresh the list (again) here
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the observer here and in onPause means events reach this fragment only while it
        // is resumed.
        Global.eventListener.removeObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.eventListener.removeObserver(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are not received while paused, so the list is refreshed once on resume before
        // re-registering.
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

        Global.eventListener.addObserver(this, 1230);
    }


    /**
     * Returns the part before '@' of the first enabled account's jid, e.g. "alice@host" gives
     * "alice", or null when no account is enabled.
     */
    public static String getName() {
        MelodyService service = MelodyService.getInstance();
        // When several accounts are enabled only the first row returned is used.
        Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if (cursor != null && cursor.getCount() > 0) {


            cursor.moveToFirst();
            String jid = cursor.getString(cursor.getColumnIndex("jid")).trim().split("\\@")[0];


            cursor.close();
            return jid;
        } else {
            cursor.close();
            return null;
        }
    }


    /**
     * Builds a bottom sheet of chat options for the given jid; the delete item clears the
     * conversation everywhere it is stored and the archive item exports it to a text file.
     */
    private void showChatOptions(final String jid, final String myAccount, String name) {
        {


            new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog).title(R.string.Chatoptions).sheet(R.menu.menu_dialog_chatnew).listener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case R.id.delusers: {
                            if (jid != null) {
                                try {
                                    // Deletion order: remove from the shared list, drop the active
                                    // chat, empty the in-memory message list, delete stored rows,
                                    // leave the room if it is one, then send event 4 so observers
                                    // refresh.
                                    Contactx friend = Global.contactListenerx.getContact(jid);
                                    Global.contactListenerx.removeContact(friend);

                                    service.removeActiveChat(getMyAccount(),
                                            jid);

                                    service.setMessageList(getMyAccount(),
                                            jid, new ArrayList<MessageItem>());


                                    // The thread posts the provider delete onto the activity's UI
                                    // thread; every stored row with this jid is removed.
                                    new Thread() {
                                        public void run() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().getContentResolver().delete(MelodyProvider.CONTENT_URI, "jid = ?", new String[]{jid});
                                                }
                                            });
                                        }
                                    }.start();
                                    // Only a room itself is left; a private chat with a room
                                    // occupant, whose jid has a resource, is not.
                                    if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                        service.leaveRoom(getMyAccount(), jid);

                                    }

                                    Bundle extras = new Bundle();

                                    // Event 4 reaches every registered observer, including this
                                    // fragment's onEvent, which refreshes the adapter.
                                    Global.eventListener.sendEvent(4, "",
                                            extras, null);

                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        }
                        case R.id.archiv: {

                            // Passes the coordinator layout so the finished export can show its
                            // undo snackbar.
                            new Export(getActivity(), jid, snackbarCoordinatorLayout).execute();

                        }
                    }
                }
            }).build().show();
        }


    }


    /**
     * Turns a jid into a short name used for file names and nicks: a non-room jid such as
     * "bob@host" gives "bob", and a bare room jid gives the room's local part.
     */
    public static String getJid(String jid) {
        if (!jid.contains("conference")) {
            return jid.split("\\@")[0];
        }
        if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
            return jid.split("\\@")[0];

        } else {
            // An occupant jid on the fixed conference domain has that domain and its slash
            // replaced by "_", e.g. room "lobby" with resource "ann" becomes "lobby_ann"; jids on
            // other domains come back unchanged.
            return jid.replaceAll("@conference.chat.example/", "_");
        }
    }


    /**
     * Prefers the in-memory account when it is longer than three characters; otherwise reads the
     * first enabled account's full jid from the provider, or returns null when there is none.
     */
    public static String getMyAccount() {
        if (MelodyService.accuntsfull.length() > 3) {
            return MelodyService.accuntsfull;
        }
        // Goes through the static service, so onCreateView must have run before this fallback is
        // reached.
        Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            cursor.close();
            return jid;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }


    /**
     * Rejoins a room on the current account off the main thread; doInBackground returns null on
     * success or a user-facing message, which onPostExecute turns into a chat screen or an error
     * toast.
     */
    public class JoinRoom extends AsyncTask<Void, Void, String> {
        private String group;
        private String password;
        /**
         * Writable from the outer class, which is how the re-enter dialog replaces the default
         * nick before execute.
         */
        private String nick = "";

        public JoinRoom(String group, String password) {
            this.group = group;

            // Defaults to the local part of the current account, e.g. "alice@host" gives "alice".
            this.nick = MelodyService.accuntsfull.split("\\@")[0];


            this.password = password;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            XMPPConnection connection = service.connections.get(MelodyService.accuntsfull);
            if (connection == null) {
                // This exact string is matched in onPostExecute to offer the restart button (id
                // 4).
                return getString(R.string.Restartthe_program);
            }
            // Sends unavailable presence to the room first so any earlier occupancy ends before
            // the new join.
            Presence unavailablePresence = new Presence(Presence.Type.unavailable);
            unavailablePresence.setTo(group);

            connection.sendPacket(unavailablePresence);

            // Removes every stale chat object stored for this room before a fresh one is created.
            while (service.getConferencesHash(MelodyService.accuntsfull).containsKey(group)) {
                service.getConferencesHash(MelodyService.accuntsfull).remove(group);
            }

            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas asks the room to send no backlog history on join.
            history.setMaxStanzas(0);



            try {
                MultiUserChat mucx = new MultiUserChat(connection, group);

                mucx.addParticipantStatusListener(new MucParticipantStatusListener(MelodyService.accuntsfull, group));


                // The new chat object is stored before joining, so it stays in the map even when
                // the join fails.
                service.getConferencesHash(MelodyService.accuntsfull).put(group, mucx);
                Presence presencex = new Presence(Presence.Type.available);
                // The join presence reuses the saved status text and mode; the stored mode must be
                // the name of a Presence.Mode constant, with "available" as the default.
                presencex.setStatus(prefs.getString("currentStatus", ""));
                presencex.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                try {
                    // Waits up to 10000 ms for the room to answer the join.
                    mucx.join(nick, password, history, 10000L, presencex);


                    // A Conference entry is added only if none exists, so rejoining keeps an
                    // existing entry as it was.
                    if (!service.getJoinedConferences(MelodyService.accuntsfull)
                            .containsKey(group)) {
                        Conference con = new Conference(group, nick,
                                password);
                        service.getJoinedConferences(MelodyService.accuntsfull)
                                .put(group, con);

                    }
                } catch (Exception e) {
                    // Maps error text to messages: text containing "400", "999" or "Not connected
                    // to" gets its own string; anything else returns the raw message, or toString
                    // when there is none.
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);

                    } else if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("999")) {
                        return getString(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains(
                            "Not connected to")) {
                        return getString(R.string.Noconnectioncurrentlyavailable);

                    } else {
                        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                    }

                }
            } catch (IllegalStateException e) {
                // An IllegalStateException is logged and falls through to return null, which
                // onPostExecute handles as a successful join.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Stored in the shared supertoast so onPostExecute can dismiss this progress toast
            // when the join finishes.
            supertoast = SuperActivityToast.create(getActivity(),
                    new Style(), Style.TYPE_PROGRESS_CIRCLE);
            if (supertoast != null) {
                supertoast.setButtonIconResource(R.drawable.icon_msg)
                        .setProgressBarColor(Color.WHITE)
                        .setText(getString(R.string.Joiningtheroom))
                        .setDuration(8500)
                        .setFrame(Style.FRAME_KITKAT)
                        .setColor(PaletteUtils.getSolidColor("9E9E9E"))
                        .setAnimations(4).show();

            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result) {
            // Recorded first so a later button 2 rejoins this room whatever the result.
            FullRoom = group;
            try {
                if (supertoast != null) {
                    supertoast.dismiss();
                }
                if (result != null) {
                    // A missing connection offers button 4, which shuts the app down.
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        if (supertoast != null) {
                            SuperActivityToast.create(getActivity(),
                                    new Style(), Style.TYPE_BUTTON)
                                    .setButtonIconResource(R.drawable.icon_msg)
                                    .setProgressBarColor(Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 4,
                                            onButtonClickListener)
                                    .setButtonText(getString(R.string.Restart))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText(result).setDuration(8500)
                                    .setFrame(Style.FRAME_KITKAT)
                                    .setColor(PaletteUtils.getSolidColor("F44336"))
                                    .setAnimations(3).show();


                        }

                    } else if (result.contains(getString(R.string.notconnectedtotheprogram))) {
                        if (supertoast != null) {
                            SuperActivityToast.create(getActivity(),
                                    new Style(), Style.TYPE_BUTTON)
                                    .setButtonIconResource(R.drawable.icon_msg)
                                    .setProgressBarColor(Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 3,
                                            onButtonClickListener)
                                    .setButtonText(getString(R.string.Contacttheprogram))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText(result).setDuration(8500)
                                    .setFrame(Style.FRAME_KITKAT)
                                    .setColor(PaletteUtils.getSolidColor("F44336"))
                                    .setAnimations(3).show();


                        }

                    } else {
                        // Every other message, including the name errors, offers button 2 to retry
                        // with a different nick.
                        if (supertoast != null) {
                            SuperActivityToast.create(getActivity(),
                                    new Style(), Style.TYPE_BUTTON)
                                    .setButtonIconResource(R.drawable.icon_msg)
                                    .setProgressBarColor(Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 2,
                                            onButtonClickListener)
                                    .setButtonText(getString(R.string.Re_enter))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText(result).setDuration(2750)
                                    .setFrame(Style.FRAME_KITKAT)
                                    .setColor(PaletteUtils.getSolidColor("F44336"))
                                    .setAnimations(3).show();


                        }

                    }

                } else {
                    // A null result means the join went through, so the room's chat screen opens
                    // with the account and room jid.
                    Intent i = new Intent(getActivity(),
                            ActivityChatDetails.class);
                    i.putExtra("account", getMyAccount());
                    i.putExtra("jid", group);
                    startActivity(i);
                }
            } catch (NullPointerException e) {
                // Catches null references, for example getActivity() returning null after the
                // fragment has detached.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the bundle to SuperActivityToast so its showing toasts are saved along with the
        // fragment state.
        SuperActivityToast.onSaveState(outState);
    }

    /**
     * Pull-to-refresh task: reads the latest stored message per jid in the background and merges
     * missing conversations into the shared list on the UI thread.
     */
    public class Init extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... strings) {

            try {
                service = MelodyService.getInstance();
                // The subquery keeps, for each jid, the row with the highest _id in table msg,
                // i.e. that conversation's newest message; rows are ordered by the "id" column.
                Cursor cursorx = getActivity().getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                        "_id IN (SELECT MAX(_id)\n" +
                                "                 FROM msg\n" +
                                "                 GROUP BY jid)",
                        null, "id");
                final List<Contactx> listx = new ArrayList<Contactx>();
                if (cursorx != null && cursorx.getCount() > 0) {
                    cursorx.moveToFirst();
                    do {
                        String jid = cursorx.getString(cursorx.getColumnIndex("jid"));
                        String msg = cursorx.getString(cursorx.getColumnIndex("body"));
                        String stamp = cursorx.getString(cursorx.getColumnIndex("stamp"));
                        int cot = cursorx.getInt(cursorx.getColumnIndex("cot"));
                        cursorx.getString(cursorx.getColumnIndex("received"));

                        String name = "";


                        // Only jids not already in the shared list are built; existing entries are
                        // not updated with newer messages.
                        if (Global.contactListenerx.getContact(jid) == null) {
                            Contactx friend = new Contactx();
                            // A bare room gets its local part as name and an avatar path under
                            // Constants.PATH with '/' replaced by '%', used only if that file
                            // exists.
                            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                name = StringUtils.parseName(jid);
                                String avatar = Constants.PATH + "/" + jid.replace("/", "%");
                                if (new File(avatar).exists()) {
                                    friend.avatarHash = avatar;
                                }
                                friend.type = Contactx.Type.room;
                            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                                // A room occupant's name is built by parseResource on the jid with
                                // the room's local part appended after a slash.
                                name = StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
                                friend.type = Contactx.Type.chatroom;
                            } else {
                                // Any non-room jid is shown under the full jid as its name.
                                name = jid;
                                friend.type = Contactx.Type.user;
                            }

                            friend.cunt = cot;
                            friend.jid = jid;
                            friend.name = name;
                            friend.msg = msg;
                            // The stored stamp string is parsed into the entry's timestamp by
                            // CommonTime.valueOf.
                            friend.timestamp = CommonTime.valueOf(stamp);
                            listx.add(friend);

                        }


                    }
                    while (cursorx.moveToNext());

                }
                cursorx.close();

                // The merge runs on the UI thread and rechecks mContactMap, since the list may
                // have changed after the background read; list and map are updated together so
                // they stay in step.
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Contactx f : listx) {
                            if (!Global.contactListenerx.mContactMap.containsKey(f.jid)) {
                                Global.contactListenerx.mContactList.add(f);
                                Global.contactListenerx.mContactMap.put(f.jid,
                                        f);
                            }

                        }

                        // The refresh is posted as a separate runnable after the merge has been
                        // applied.
                        service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });

            } catch (NullPointerException | IllegalStateException e) {
                e.printStackTrace();

            }


            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Ends the spinner started by SwipeRefreshLayout; the null check covers a refresh
            // finishing with no view.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


    }

    /**
     * Static so it holds only the activity, jid and layout it is given; writes the conversation's
     * history to a dated text file and returns null on success or the IO error message.
     */
    public static class Export extends AsyncTask<Void, Void, String> {

        private String jid;
        private Activity a;
        private CoordinatorLayout snackbarCoordinatorLayout;

        public Export(Activity a, String jid, CoordinatorLayout snackbarCoordinatorLayout) {
            this.jid = jid;
            this.a = a;
            this.snackbarCoordinatorLayout = snackbarCoordinatorLayout;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {

                // On success shows a snackbar whose action deletes the file just written.
                Snackbar snackbar = Snackbar
                        .make(snackbarCoordinatorLayout, R.string.Successfullysupervised, Snackbar.LENGTH_LONG)
                        .setAction(R.string.cancel_a, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action rebuilds the path from the current date, so it
                                // targets the folder of the day the action is tapped.
                                final Date date1 = new Date();

                                SimpleDateFormat sdfDate1 = new SimpleDateFormat("dd_MM/");

                                // "dd_MM/" gives two-digit day, underscore, two-digit month and
                                // slash, six characters, so substring(0, 6) keeps the whole folder
                                // name.
                                String day = sdfDate1.format(date1).substring(0, 6);
                                String folder = BuildConfig.HISTORY_PATSH + day;
                                new File(folder + getJid(jid) + ".txt").delete();

                            }
                        });

                snackbar.setActionTextColor(Color.YELLOW);
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();


            } else {
                // Failure shows the IOException message returned by doInBackground.
                Toast.makeText(a, "Error: " + result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Collects every exported message before the file is opened.
            StringBuffer text = new StringBuffer();

            String WHERE_MSG = "jid = ? AND type = 'msg'";

            // Only rows of type 'msg' for this jid are exported, in _id order, each written
            // through MessageItem.toString.
            Cursor cursor = a.getContentResolver().query(MelodyProvider.CONTENT_URI, null, WHERE_MSG, new String[]{jid}, "_id");
            // With no matching rows nothing is appended and an empty file is still written below.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String nick = cursor.getString(cursor.getColumnIndex("nick"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    // getMyAccount goes through the static service, so it must already be set.
                    MessageItem Item = new MessageItem(getMyAccount(), jid);

                    Item.setName(nick);
                    // The stored type must name a MessageItem.Type constant; the selection
                    // restricts rows to 'msg'.
                    Item.setType(MessageItem.Type.valueOf(type));
                    Item.setTime(stamp);
                    Item.setBody(body);
                    text.append(Item.toString());
                }
                while (cursor.moveToNext());
                cursor.close();
            }

            final Date date1 = new Date();

            SimpleDateFormat sdfDate1 = new SimpleDateFormat("dd_MM/");

            String day = sdfDate1.format(date1).substring(0, 6);
            // Files for one day share a folder named by the six-character date part under
            // BuildConfig.HISTORY_PATSH.
            String folder = BuildConfig.HISTORY_PATSH + day;
            // The file name comes from getJid, e.g. "bob@host" is written as "bob.txt".
            String path = folder + getJid(jid) + ".txt";
            File dir = new File(folder);
            // Creates the dated folder if it is missing; if this fails, the FileWriter below
            // throws and the error is returned.
            dir.mkdirs();

            FileWriter writer;
            try {
                // FileWriter replaces an existing file, so exporting the same chat twice in a day
                // keeps only the newer copy.
                writer = new FileWriter(path);
                writer.write(text.toString());
                writer.close();
            } catch (IOException e) {
                // The IO error message becomes the result that onPostExecute shows in its error
                // toast.
                return e.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a fixed numeric text followed by the jid when the export starts.
            Toast.makeText(a, "2131689631" + jid, Toast.LENGTH_LONG).show();
        }

    }

}
