/*
 * Lists the chat rooms on the XMPP conference service and lets the user join a room, see who is in
 * it, or open its chat. ParseIdentityx discovers the rooms in the background, turns each item into
 * a Groupx, sorts them and stores a new BookmarksAdapter in the static mAdapter; its onPostExecute
 * binds that adapter to the list. Tapping a room that is not joined opens a dialog that leads to
 * JoinRoom or ShowUserRoom, while a joined room opens ActivityChatDetails directly. The join tasks
 * register a MultiUserChat with MelodyService, join it, record a Conference, and on failure show a
 * toast whose button retries through JoinRoomnew. onCreateView must run first because it sets the
 * static service and prefs that the tasks, onResume and onEvent read.
 */
package com.eldezo.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.Conference;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.list.MucParticipantStatusListener;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.nawrs.RoomDialog;
import com.eldezo.android.talk.EventObserver;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.DiscoverItems;

public class Rooms extends Fragment implements EventObserver, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so the static dialogPeopoleDetails can use it; it is set only in onCreateView, and
     * every path that reaches the service depends on that assignment.
     */
    private static MelodyService service;
    private View view;
    private ListView roomList;
    /**
     * Static and replaced each time a view is created; onRefresh only uses it to turn the spinner
     * off.
     */
    private static SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so it outlives the fragment's view. Each ParseIdentityx run assigns a new adapter
     * from its background thread, and onResume reloads only while it is still null.
     */
    public static BookmarksAdapter mAdapter;
    private SharedPreferences prefs;
    /**
     * Room and password of the last join attempt, set in both join tasks' onPostExecute; they stay
     * empty until the first attempt finishes.
     */
    private String FullRoom = "";
    private String FullRoomPassword = "";

    /**
     * One slot for every task's toast: each onPreExecute stores its progress toast here, and each
     * onPostExecute dismisses whatever toast is stored before it stores its own result toast.
     */
    private SuperActivityToast supertoast;

    List<String> listroom = new ArrayList<>();


    /**
     * Pairs with the addObserver calls in onCreateView and onResume, so events reach this fragment
     * only while it is resumed.
     */
    public void onPause() {
        super.onPause();
        Global.eventListener.removeObserver(this);
    }


    public void onResume() {
        super.onResume();

        // The Runnable goes through the service's runOnUiThread. A null service throws the
        // NullPointerException caught below, and then neither the refresh nor the reload happens.
        try {
            service.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An existing adapter only needs a redraw; the first resume after the process
                    // starts has no adapter yet, so it starts the discovery that creates one.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        new ParseIdentityx().execute("");
                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Registers with the same argument that onCreateView uses, after the UI work has been
        // queued.
        Global.eventListener.addObserver(this, 753);
    }

    @Override
    public void onRefresh() {

        // Clears BookmarksAdapter's static connectionTasks before the reload builds a new adapter.
        BookmarksAdapter.connectionTasks.clear();
        new ParseIdentityx().execute("");
        // The reload is asynchronous, so the spinner is stopped straight away and the list changes
        // later, when ParseIdentityx binds its adapter.
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Both join tasks set FullRoom and its password in onPostExecute before showing their error
     * toast, so this retry button always targets the last room attempted. The retry uses JoinRoomnew, whose
     * nickname has "-" appended, so a second attempt does not reuse the nickname that may have
     * caused the failure.
     */
    private final SuperActivityToast.OnButtonClickListener onButtonClickListener = new SuperActivityToast.OnButtonClickListener() {

        @Override
        public void onClick(View view, int token) {
            new JoinRoomnew(FullRoom, FullRoomPassword).execute();
        }
    };


    @Override
    public void onEvent(int event, final String accounts, Bundle args, ChatsDetails contact) {

        // Event 7 starts a reload and event 923 does nothing inside the switch; both then break to
        // the adapter refresh after it. Event 924 refreshes and joins, returning early, and any
        // other event returns with no effect.
        switch (event) {
            case 7:
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // AsyncTask.execute is called from the UI thread here, as the task's
                        // onPreExecute and onPostExecute touch views and the service.
                        new ParseIdentityx().execute("");
                    }
                });
                break;
            case 923:
                break;
            case 924:
                try {
                    service.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // join the room the invitation was sent for
                String jid = args.getString("jid");
                // Needs args with a "jid" entry. The password is empty, so if the join fails,
                // FullRoomPassword is set to "" and the retry button also joins without a
                // password.
                new JoinRoom(jid, "").execute();
                return;
            default:
                return;
        }
        // The refresh that follows the switch works on the adapter that exists now; for event 7
        // the new adapter from the reload is bound later by ParseIdentityx.onPostExecute.
        try {
            service.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Static, so it can be opened from outside this fragment, but it reads the static service,
     * which needs a Rooms view to have been created first. It shows the room's nick and avatar,
     * and its button joins the room through an event or opens the room's chat.
     */
    public static void dialogPeopoleDetails(final Groupx contact, final Context context) {


        final Dialog dialog = new Dialog(context);
        MeloDyTalkApp.deleteCache(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contact_info);

        // Copies the current window attributes so that only width and height change; they are
        // applied after dialog.show() at the end of the method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LinearLayout open = (LinearLayout) dialog.findViewById(R.id.ddf);

        final TextView name = (TextView) dialog.findViewById(R.id.name);
        name.setVisibility(View.GONE);
        final TextView address = (TextView) dialog.findViewById(R.id.address);
        address.setText(contact.nick);

        //Cargamos la imagen de perfil
        String file_name = Constants.PATH + "/" + contact.room;
        File file = new File(file_name);
        //search for file locally
        if (file.exists()) {
            try {
                Picasso.with(context).load(file).resize(100, 100).transform(new CircleTransform()).into((ImageView) dialog.findViewById(R.id.image));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        //download from server
        new loadPictureTask((ImageView) dialog.findViewById(R.id.image), (ProgressBar) dialog.findViewById(R.id.progresso), contact.room, context).execute(new String[]{});

        Button yes = (Button) dialog.findViewById(R.id.bt_send_message);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Membership is decided by the service's joined-conference map for the current
                // account, keyed by room JID, the same map the join tasks fill.
                boolean joined = service.getJoinedConferences(MelodyService.accuntsfull).containsKey(contact.room);
                if (!joined) {
                    dialog.cancel();
                    Bundle args = new Bundle();
                    args.putString("jid", contact.room);
                    // Rooms.onEvent handles this event by starting JoinRoom for the room in "jid",
                    // so the join only happens while a Rooms fragment is observing.
                    Global.eventListener.sendEvent(924, "CONTACT_REMOVED", args, null);
                } else {

                    dialog.cancel();
                    // ActivityChatDetails is opened for a room JID, so a room contact is created
                    // if none exists; this path names it with the full JID, while the join tasks
                    // use only the part before "@".
                    Contact c = Global.contactListener.getContact(contact.room);
                    if (c == null) {
                        c = new Contact();

                        c.jid = contact.room;
                        c.type = Contact.Type.room;
                        c.name = contact.room;

                        Global.contactListener.addContact(c);
                    }
                    Intent intent = new Intent(context, ActivityChatDetails.class);
                    intent.putExtra("account", MelodyService.accuntsfull);
                    intent.putExtra("jid", contact.room);
                    context.startActivity(intent);
                }

            }
        });

        dialog.show();

        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Downloads a room's avatar into Constants.PATH and shows it in the given ImageView.
     * doInBackground returns the saved path or "error"; onPostExecute hides the spinner after a
     * delay and shows either the file or the default group avatar.
     */
    public static class loadPictureTask extends AsyncTask<String, Integer, String> {

        private String jid;
        private ImageView image;
        private ProgressBar prog;
        private Context ctx;

        public loadPictureTask(ImageView image, ProgressBar prog, String jid, Context ctx) {
            this.image = image;
            this.jid = jid;
            this.prog = prog;
            this.ctx = ctx;
        }

        @Override
        protected String doInBackground(String... paths) {

            // The URL is derived from the room JID run through Tools.convertUnicode, with ".jpg"
            // appended.
            String url = "http://chat.example/upload/avaterRoom/" + Tools.convertUnicode(jid) + ".jpg";
            String out = "";
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(url.getBytes(Charset.forName("UTF8")));
                final byte[] resultByte = digest.digest();

            } catch (NoSuchAlgorithmException e) {
            }
            File folder = new File(Constants.PATH);
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdirs();
            }
            // A "/" in the JID would act as a directory separator, so it becomes "%":
            // "room@conf/x" is saved as "room@conf%x".
            String file_name = Constants.PATH + "/" + jid.replace("/", "%");
            try {
                URL url2 = new URL(url);
                URLConnection urlc = url2.openConnection();
                BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
                FileOutputStream fos = new FileOutputStream(file_name);

                final byte data[] = new byte[1024];
                int count;
                // Copies the stream in 1024-byte chunks, writing only the count read each time,
                // until read returns -1 at end of stream.
                while ((count = in.read(data, 0, 1024)) != -1) {
                    fos.write(data, 0, count);
                }
                in.close();
                fos.close();
                out = file_name;
            } catch (final Exception e) {
                out = "error";
            }
            return out;
        }

        @Override
        protected void onPreExecute() {

            // The ProgressBar gets a SpinKit RotatingCircle in the app's colour, so the spinner
            // appears before the download starts.
            prog.setVisibility(View.VISIBLE);
            RotatingCircle circle = new RotatingCircle();
            prog.setIndeterminateDrawable(circle);
            circle.setColor(ctx.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so this Handler posts back to it; the delayed
            // Runnable runs 2500 ms later and hides the spinner.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    prog.setVisibility(View.GONE);
                    if (result != null && !result.isEmpty()) {
                        // The result is tested with contains, so any result holding "error",
                        // including a path with that text in it, gets the default avatar.
                        if (!result.contains("error")) {
                            try {
                                File file = new File(result);
                                // Picasso caches by file, and dialogPeopoleDetails may already
                                // have loaded this path; invalidating it makes the freshly written
                                // file load instead of the cached bitmap.
                                Picasso.with(ctx).invalidate(file);
                                Picasso.with(ctx).load(file).resize(100, 100).transform(new CircleTransform()).into(image);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Picasso.with(ctx).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(image);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            Picasso.with(ctx).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(image);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, 2500);


        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static service and the prefs are set here before anything else, because onResume,
        // onEvent and the join tasks all read them.
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Global.eventListener.addObserver(this, 753);
        view = inflater.inflate(R.layout.page_fragment_group, container, false);
        roomList = (ListView) view.findViewById(R.id.recyclerView);

        roomList.setDividerHeight(0);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // On the very first creation mAdapter is still null, so the list stays empty until
        // onResume's ParseIdentityx binds the adapter it builds.
        roomList.setAdapter(mAdapter);


        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {


                    final Groupx item = (Groupx) adapterView.getItemAtPosition(i);
                    // A room counts as joined when the account's joined-conference map has its
                    // JID, as filled by a successful JoinRoom or JoinRoomnew.
                    boolean joined = service.getJoinedConferences(MelodyService.accuntsfull).containsKey(item.room);

                    if (!joined) {

                        LayoutInflater li = getActivity().getLayoutInflater();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The dialog offers three actions: join, list the visitors through
                        // ShowUserRoom, or close.
                        View vv = li.inflate(R.layout.room_dialog_other, null);

                        builder.setView(vv);

                        final Button bt_join = (Button) vv.findViewById(R.id.positive_button);
                        final Button close_button = (Button) vv.findViewById(R.id.close_button);
                        final Button bt_visitors = (Button) vv.findViewById(R.id.positive_buttonx);

                        final AlertDialog dialog = builder.create();
                        bt_join.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog.cancel();

                                String myJid = MelodyService.accuntsfull;
                                myJid.split("\\@");
                                new JoinRoom(item.room, item.pass).execute();

                            }
                        });

                        bt_visitors.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    new ShowUserRoom(item).execute();
                                    dialog.cancel();
                                } catch (RuntimeException e) {
                                    Toast.makeText(getActivity(), getString(R.string.Roomnotavailable), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        close_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();

                            }
                        });
                        dialog.show();
                    } else {

                        // Already joined, so the chat opens directly with whatever contact is
                        // stored for the room JID.
                        Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra("jid", item.room);
                        Contact contact = Global.contactListener.getContact(item.room);
                        intent.putExtra(ActivityChatDetails.KEY_FRIEND, contact);

                        startActivity(intent);

                    }
                } catch (Exception e) {

                }

            }
        });
        // A saved room (added or joined in this run) is edited or deleted from a long press.
        roomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only rooms stored in Global.contactListenerroom can be edited; for any other
                // room it returns false, so the long press is not consumed.
                final Groupx saved = Global.contactListenerroom.getContact(((Groupx) adapterView.getItemAtPosition(i)).room);
                if (saved == null) {
                    return false;
                }
                new AlertDialog.Builder(getActivity()).setItems(new String[]{getString(R.string.menu_edit_room), getString(R.string.menu_delete_room)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the edit entry and index 1 is the delete entry, in
                                // the order of the items array above.
                                if (which == 0) {
                                    RoomDialog.EditDialog(getActivity(), saved);
                                } else {
                                    RoomDialog.DelDialog(getActivity(), saved);
                                }
                            }
                        }).show();
                return true;
            }
        });
        return view;
    }

    /**
     * Fetches the room list. onPreExecute gets a ServiceDiscoveryManager on the UI thread, and
     * doInBackground parses, sorts and stores a new BookmarksAdapter in the static mAdapter.
     * onPostExecute binds mAdapter, not the value returned, because doInBackground always returns
     * null.
     */
    private class ParseIdentityx extends AsyncTask<String, Void, List<Groupx>> {


        @Override
        protected List<Groupx> doInBackground(String... params) {

            List<Groupx> groups = new ArrayList<>();

            // If discoManager is null because there was no connection, or if discovery throws, the
            // exception is printed and this empty result is iterated instead, which gives an empty
            // adapter.
            DiscoverItems discoverItems = new DiscoverItems();

            try {
                discoverItems = discoManager.discoverItems("conference.chat.example");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Iterator<DiscoverItems.Item> it = discoverItems.getItems();


            try {

                while (it.hasNext()) {
                    Groupx group = new Groupx();
                    DiscoverItems.Item item = it.next();
                    String room = item.getEntityID();
                    String node = item.getNode();
                    String itemName = item.getName();

                    // A room with no name, or an empty one, is shown under its JID.
                    String name = (itemName != null && itemName.length() > 0) ? itemName : room;


                    // room names look like "name (members)"
                    String[] parts = name.split("\\ \\(");

                    group.room = room;
                    group.nick = parts[0];

                    try {
                        group.member = parts[1].replaceAll("\\)", "");
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        group.member = "?";
                    }

                    // Spaces are removed so that CustomComparator can parse the value with
                    // Integer.valueOf. A null number throws a NullPointerException that the outer
                    // catch takes, which drops the whole run and leaves mAdapter as it was.
                    group.number = item.getNumber().replaceAll(" ", "");

                    groups.add(group);
                }


                // highest number first
                Collections.sort(groups, new CustomComparator());
                Collections.reverse(groups);
                // The adapter is built and published from the background thread and bound to the
                // list only in onPostExecute.
                mAdapter = new BookmarksAdapter(getActivity(), groups);

            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException ax) {
                ax.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(List<Groupx> groups) {
            super.onPostExecute(groups);

            // If parsing was aborted, this binds the previous mAdapter, which can still be null.
            roomList.setAdapter(mAdapter);

        }

        /**
         * Written in onPreExecute and read in doInBackground; it stays null when the account has
         * no connection.
         */
        ServiceDiscoveryManager discoManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String account = MelodyService.accuntsfull;
            XMPPConnection connection = service.getConnection(account);

            if (connection != null) {
                discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
            }
        }
    }

    /**
     * Orders Groupx entries by number as an integer, not as text: "9" comes before "12" here,
     * where a string comparison would put "12" first. ParseIdentityx reverses the sorted list
     * afterwards.
     */
    public class CustomComparator implements Comparator<Groupx> {
        @Override
        public int compare(Groupx o1, Groupx o2) {
            return Integer.valueOf(o1.number).compareTo(Integer.valueOf(o2.number));
        }
    }

    @Override
    public void onDestroyView() {

        // mAdapter is static and outlives this view, so it is only told to redraw here, not
        // cleared.
        try {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the toast state to SuperActivityToast so that the library can restore its toasts
        // after the activity is recreated.
        SuperActivityToast.onSaveState(outState);
    }

    /**
     * Joins a room with the account's local name as nickname. doInBackground returns null on
     * success or a message to show; onPostExecute opens the chat or shows an error toast with a
     * retry button.
     */
    private class JoinRoom extends AsyncTask<Void, Void, String> {

        private String group;
        private String password;
        private String nick = "";

        public JoinRoom(String group, String password) {
            this.group = group;
            // The nickname is the account JID up to the first "@": "alice@host/res" gives "alice".
            this.nick = MelodyService.accuntsfull.split("\\@")[0];
            this.password = password;

        }

        @Override
        protected void onPreExecute() {
            try {
                supertoast = SuperActivityToast.create(getActivity(), new Style(), 3);
                supertoast.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE).setText(getString(R.string.Joiningtheroom)).setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("9E9E9E")).setAnimations(4).show();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            Contact c = Global.contactListener.getContact(group);
            String[] parts = group.split("\\@");

            if (c == null) {
                c = new Contact();

                c.jid = group;
                c.type = Contact.Type.room;
                c.name = parts[0];
                Global.contactListener.addContact(c);
            }

            final String account = MelodyService.accuntsfull;
            XMPPConnection connection = service.getConnection(account);

            // A missing, closed or unauthenticated connection yields the restart message.
            // onPostExecute matches it to offer the Restart button.
            if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                result = getString(R.string.Restartthe_program);
                return result;
            }

            // Drops any MultiUserChat already stored for this room, so the hash holds only the
            // instance created below.
            while (service.getConferencesHash(account).containsKey(group)) {
                service.getConferencesHash(account).remove(group);
            }
            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas asks the room not to send any earlier messages when the user joins.
            history.setMaxStanzas(0);

            try {
                final MultiUserChat muc = new MultiUserChat(connection, group);
                // The listener and the hash entry are put in place before join, so the room is
                // reachable from the service as soon as presence comes back; the entry is kept
                // when the join fails.
                muc.addParticipantStatusListener(new MucParticipantStatusListener(account, group));
                service.getConferencesHash(account).put(group, muc);

                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(prefs.getString("currentStatus", ""));
                // valueOf needs the stored mode to match an enum constant's name exactly; with no
                // saved mode, "available" is used.
                presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));


                try {
                    // Waits up to 10000 ms for the room to answer the join presence.
                    muc.join(nick, password, history, 10000, presence);

                    // A Conference is recorded only the first time; if one already exists, the
                    // stored nickname and password are left as they are.
                    if (!service.getJoinedConferences(account).containsKey(group)) {
                        Conference conference = new Conference(group, nick, password);
                        service.getJoinedConferences(account).put(group, conference);
                    }
                    result = null;

                } catch (Exception e) {
                    // The exception text is mapped by substring: "400" gives the invalid-name
                    // message, "999" the name-taken message, "Not connected to" the no-connection
                    // message; any other text is shown as it is.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400"))
                        result = getString(R.string.Yournameisnotvalidforlogin);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999"))
                        result = getString(R.string.Thisnameisintheroom);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to"))
                        result = getString(R.string.Noconnectioncurrentlyavailable);
                    else
                        result = e.getLocalizedMessage();
                }
            } catch (IllegalStateException e) {

                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {

            try {
                // Set on success and on failure alike, so the retry listener always targets this
                // attempt's room and password.
                FullRoom = group;
                FullRoomPassword = password;

                if (supertoast != null) supertoast.dismiss();
                if (result != null) {
                    // The restart message from a missing or unauthenticated connection gets a
                    // Restart button and 8500 ms; any other failure gets a Re-enter button and
                    // 2750 ms. Both buttons run JoinRoomnew through onButtonClickListener.
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 2);
                        supertoast
                                .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 4, onButtonClickListener).setButtonText(getString(R.string.Restart)).setButtonIconResource(R.drawable.ic_undo).setProgressBarColor(Color.BLUE)
                                .setText(result).setDuration(8500).setFrame(2)
                                .setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                    } else {
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 2);
                        supertoast
                                .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 8, onButtonClickListener).setButtonText(getString(R.string.Re_enter)).setButtonIconResource(R.drawable.ic_undo).setProgressBarColor(Color.BLUE)
                                .setText(result).setDuration(2750).setFrame(2).setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                    }
                } else {

                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra("jid", group);
                    Contact contact = Global.contactListener.getContact(group);
                    intent.putExtra(ActivityChatDetails.KEY_FRIEND, contact);
                    startActivity(intent);

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * The same join flow as JoinRoom, and it differs only in the nickname, which gets "-"
     * appended.
     */
    private class JoinRoomnew extends AsyncTask<Void, Void, String> {

        private String group;
        private String password;
        private String nick = "";

        public JoinRoomnew(String group, String password) {
            this.group = group;
            // For the account "alice@host" the nickname is "alice-". Retrying from this task's
            // toast builds it again from the account, so it stays "alice-" and does not grow to
            // "alice--".
            this.nick = MelodyService.accuntsfull.split("\\@")[0] + "-";
            this.password = password;

        }

        @Override
        protected void onPreExecute() {
            try {
                supertoast = SuperActivityToast.create(getActivity(), new Style(), 3);
                supertoast.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE).setText(getString(R.string.Joiningtheroom)).setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("9E9E9E")).setAnimations(4).show();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result = null;
            Contact c = Global.contactListener.getContact(group);
            String[] parts = group.split("\\@");

            if (c == null) {
                c = new Contact();

                c.jid = group;
                c.type = Contact.Type.room;
                c.name = parts[0];
                Global.contactListener.addContact(c);
            }

            final String account = MelodyService.accuntsfull;
            XMPPConnection connection = service.getConnection(account);

            // Same connection check as JoinRoom, returning the restart message that onPostExecute
            // matches.
            if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                result = getString(R.string.Restartthe_program);
                return result;
            }

            while (service.getConferencesHash(account).containsKey(group)) {
                service.getConferencesHash(account).remove(group);
            }
            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);

            try {
                final MultiUserChat muc = new MultiUserChat(connection, group);
                muc.addParticipantStatusListener(new MucParticipantStatusListener(account, group));
                service.getConferencesHash(account).put(group, muc);

                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(prefs.getString("currentStatus", ""));
                presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));

                try {
                    muc.join(nick, password, history, 10000, presence);

                    if (!service.getJoinedConferences(account).containsKey(group)) {
                        // The recorded Conference carries the "-" nickname used for this join.
                        Conference conference = new Conference(group, nick, password);
                        service.getJoinedConferences(account).put(group, conference);
                    }

                    result = null;

                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400"))
                        result = getString(R.string.Yournameisnotvalidforlogin);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999"))
                        result = getString(R.string.Thisnameisintheroom);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to"))
                        result = getString(R.string.Noconnectioncurrentlyavailable);
                    else
                        result = e.getLocalizedMessage();
                }
            } catch (IllegalStateException e) {

                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {

            try {
                FullRoom = group;
                FullRoomPassword = password;

                if (supertoast != null) supertoast.dismiss();
                if (result != null) {
                    // The same toast choice as JoinRoom, so a failed retry can be retried again
                    // with the same room and password.
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 2);
                        supertoast
                                .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 4, onButtonClickListener).setButtonText(getString(R.string.Restart)).setButtonIconResource(R.drawable.ic_undo).setProgressBarColor(Color.BLUE)
                                .setText(result).setDuration(8500).setFrame(2)
                                .setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                    } else {
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 2);
                        supertoast
                                .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 8, onButtonClickListener).setButtonText(getString(R.string.Re_enter)).setButtonIconResource(R.drawable.ic_undo).setProgressBarColor(Color.BLUE)
                                .setText(result).setDuration(2750).setFrame(2).setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                    }
                } else {

                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra("jid", group);
                    Contact contact = Global.contactListener.getContact(group);
                    intent.putExtra(ActivityChatDetails.KEY_FRIEND, contact);
                    startActivity(intent);

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lists the nicknames in a room. doInBackground runs service discovery on the room JID and
     * keeps the resource part of each item; onPostExecute shows them in a dialog with join and
     * close buttons, or a "try again later" toast on failure.
     */
    private class ShowUserRoom extends AsyncTask<Void, Void, List<String>> {

        private Groupx item;

        @Override
        protected void onPreExecute() {
            try {
                supertoast = SuperActivityToast.create(getActivity(), new Style(), 4);
                supertoast.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE).setText(getString(R.string.Discoveringvisitors)).setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("2196F3")).setAnimations(4).show();
            } catch (NullPointerException e) {
                Toast.makeText(getActivity(), R.string.Discoveringvisitors, Toast.LENGTH_LONG).show();
            }

        }

        public ShowUserRoom(Groupx item) {
            this.item = item;
        }

        @Override
        protected List<String> doInBackground(Void... arg0) {

            // Reads the service singleton itself instead of the fragment's static field.
            MelodyService service = MelodyService.getInstance();

            String room = item.room;

            if (service.getConnection(MelodyService.accuntsfull) != null) {
                try {

                    List<String> occupants = new ArrayList<>();
                    DiscoverItems di = ServiceDiscoveryManager.getInstanceFor(service.getConnection(MelodyService.accuntsfull)).discoverItems(room);

                    final Iterator<DiscoverItems.Item> it = di.getItems();
                    while (it.hasNext()) {
                        DiscoverItems.Item item = it.next();
                        String entity = StringUtils.parseResource(item.getEntityID());
                        // contains is used to drop duplicate nicknames while keeping the order of
                        // discovery.
                        if (!occupants.contains(entity)) {
                            occupants.add(entity);
                        }

                    }

                    return occupants;

                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Returned when there is no connection or discovery threw; onPostExecute then shows
            // the "try again later" toast. An empty room gives an empty list, not null, so it
            // still gets a dialog.
            return null;
        }

        @Override
        protected void onPostExecute(final List<String> occupants) {
            try {
                if (supertoast != null) supertoast.dismiss();

                if (occupants != null) {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, occupants);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater li = getActivity().getLayoutInflater();
                    View vv = li.inflate(R.layout.room_users, null);
                    builder.setView(vv);

                    ListView occupantList = (ListView) vv.findViewById(R.id.listisx);
                    occupantList.setAdapter(arrayAdapter);
                    final Button bt_join = (Button) vv.findViewById(R.id.joine_button);
                    final Button close_button = (Button) vv.findViewById(R.id.close_button);

                    final AlertDialog dialog = builder.create();
                    // The animation is set on the window attributes before show, so it applies
                    // when the dialog opens.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                    bt_join.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String myJid = MelodyService.accuntsfull;
                            myJid.split("\\@");

                            // Joins with the same JoinRoom task and password as the join button in
                            // the room dialog.
                            new JoinRoom(item.room, item.pass).execute();
                            dialog.cancel();

                        }
                    });
                    close_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();

                        }
                    });
                    dialog.show();
                } else {
                    try {
                        // Replaces the already-dismissed progress toast with a short notice,
                        // falling back to a plain Toast if the library call throws.
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 1);
                        supertoast.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(Color.WHITE).setText(getString(R.string.Tryagainlater)).setDuration(2000).setFrame(2).setColor(PaletteUtils.getSolidColor("2196F3")).setAnimations(4).show();
                    } catch (NullPointerException e) {
                        Toast.makeText(getActivity(), R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                    }

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
