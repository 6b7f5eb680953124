/*
 * Shows the chat rooms found by XMPP service discovery as list rows, each with a rank, a name, an
 * occupant count out of 100, a round avatar and a joined or not-joined icon. The constructor keeps
 * the caller's list and calls load(). load() re-adds the list's rooms, filtered by name when a
 * filter is set, or, when the list has two entries or fewer, calls update() to refetch them on a
 * background thread and add them on the main thread. getView draws each row and starts an avatar
 * download only when loadImageTasks has no entry for that room. The static loadPictureTask saves
 * the image to the cache folder and sets it only if the row still shows that room; it reads the
 * static context that each new adapter replaces.
 */
package com.eldezo.android.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.eldezo.R;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.Constants;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.commands.RemoteCommand;
import other.melody.xmpp.packet.DiscoverItems;

public class BookmarksAdapter extends ArrayAdapter<Groupx> {


    /**
     * Static so the static loadPictureTask can reach resources and Picasso; each new adapter
     * overwrites it.
     */
    static Context context;
    /**
     * Room addresses whose avatar download has been started, keyed by room; nothing in this class
     * removes entries, so getView starts at most one download per room through this table.
     */
    public static Hashtable<String, String> loadImageTasks = new Hashtable<String, String>();
    /**
     * The avatar click handler removes the clicked room from this table; nothing in this class
     * adds to it.
     */
    public static Hashtable<String, String> connectionTasks = new Hashtable<String, String>();
    ServiceDiscoveryManager discoManager;
    private BookmarksAdapter adapter;
    private boolean mIsFiltered;
    private static MelodyService service;
    private String mFilter = "";
    private String mFilterS1 = "";
    private String mFilterS2 = "";
    private String mFilterS3 = "";
    private String mFilterS4 = "";
    private int Start = 0;
    /**
     * The same list object the caller passed in, not a copy, so update() clears and refills the
     * caller's list too.
     */
    List<Groupx> list = new ArrayList<Groupx>();
    private RemoteCommand rc;

    @SuppressLint("ResourceType")
    public BookmarksAdapter(Context context, List<Groupx> groups) {
        super(context, R.id.name);
        this.context = context;
        adapter = this;
        this.service = MelodyService.getInstance();
        this.list = groups;

        // With two or fewer groups this starts a discovery query right away (see load()).
        load();
    }

    /**
     * Empties both the adapter and the backing list first, so a discovery failure leaves the list
     * empty. Nothing is queried unless the current account string has at least two characters.
     * The query runs on its own thread; the rows are added on the main thread.
     */
    public void update() {

        String auth = MelodyService.accuntsfull;
        this.clear();
        list.clear();
        if (auth.length() >= 2) {
            final XMPPConnection xmppconn = service.getConnection(auth);
            if (xmppconn != null) {
              new Thread() {
                public void run() {
                // Stored in the field, so each update() call replaces the manager kept by the
                // adapter.
                discoManager = ServiceDiscoveryManager.getInstanceFor(xmppconn);
                DiscoverItems discoverItems = new DiscoverItems();
                try {
                    // Blocks this thread until the server answers the discovery request.
                    discoverItems = discoManager.discoverItems("conference.chat.example");
                } catch (XMPPException e) {
                    e.printStackTrace();
                    return;
                }
                Iterator<DiscoverItems.Item> it = discoverItems.getItems();
                try {
                    String[] parts;
                    while (it.hasNext()) {
                        DiscoverItems.Item item = it.next();
                        String name, entityID = item.getEntityID();
                        item.getNode();
                        name = item.getName();
                        // A room with no display name falls back to its entity ID, so the split
                        // below always has a string to work on.
                        if (name == null || name.length() <= 0) {
                            name = entityID;
                        }
                        // Splits a name such as "Lobby (12)" into "Lobby" and "12)"; the ')' is
                        // stripped below, giving nick "Lobby" and member "12".
                        parts = name.split("\\ \\(");

                        Groupx information = new Groupx();
                        information.room = entityID;
                        information.nick = parts[0];
                        // A name with no " (" yields a single part, so parts[1] throws and the
                        // member count is shown as "?".
                        try {
                            information.member = parts[1].replaceAll("\\)", "");
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            information.member = "?";
                        }

                        // Spaces are removed because the comparator reads this with
                        // Integer.valueOf, so each number must end up a plain int string such as
                        // "42".
                        information.number = item.getNumber().replaceAll(" ", "");
                        list.add(information);
                    }

                    // Sorted ascending by number and then reversed, so numbers 3, 10, 7 become 10,
                    // 7, 3 and getView gives the highest number rank 1.
                    Collections.sort(list, new CustomComparator());
                    Collections.reverse(list);
                    // Rows are added through the main looper because the adapter's add() notifies
                    // the list views, which belong to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                    for (int i = 0; i < list.size(); i++) {
                        add(list.get(i));
                    }
                        }
                    });
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                }
              }.start();
            }
        }
    }

    /**
     * Clears the shown rows, then either refetches through update() when the list has two entries
     * or fewer, or re-adds every list entry, keeping only those whose nick matches the filter
     * while one is set. Rows that update() fetches are added without the filter.
     */
    public void load() {
        this.clear();
        if (list.isEmpty() || list.size() <= 2)
            update();
        else {
            for (int i = 0; i < list.size(); i++) {
                if (mIsFiltered) {
                    if (matchFilter(list.get(i).nick)) {
                        add(list.get(i));
                    }
                } else {
                    add(list.get(i));
                }
            }
        }
    }

    /**
     * Reuses a recycled row and its ViewHolder when given one, so the child views are looked up
     * only when a row is first inflated.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Groupx g = getItem(position);
        final String jid = g.room;
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.room_list_item_layout,
                    null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView
                    .findViewById(R.id.room_icon);
            holder.title = (TextView) convertView.findViewById(R.id.room_list_roomname);
            holder.content = (TextView) convertView
                    .findViewById(R.id.room_list_occupantcount);
            holder.rank = (TextView) convertView.findViewById(R.id.room_item_rank_tv);
            holder.progress = convertView.findViewById(R.id.progresso);
            holder.status = convertView
                    .findViewById(R.id.statusicon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rank is the 1-based position, so it follows the descending number order update()
        // produces.
        holder.rank.setText(position + 1 + "");
        holder.title.setText(g.nick);
        // the row's room, so a finished avatar download can tell whether the row still shows it
        holder.image.setTag(jid);
        holder.content.setText(g.member
                + "/100");
        // The cached avatar is a file named after the room's address inside Constants.PATH.
        final String path = Constants.PATH + "/" + jid;
        File imageFile = new File(path);

        // Three cases: a cached file is drawn as a 100×100 circle; no file and no recorded task
        // starts a download; a recorded task with no file yet (still running or failed) shows the
        // default group avatar.
        if (imageFile.exists()) {
            try {
                Picasso.with(context).load(imageFile).resize(100, 100).transform(new CircleTransform()).into(holder.image);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (!loadImageTasks.containsKey(jid)) {
            // Recorded before the task starts, so getView calls that come while the download runs
            // show the default avatar instead of starting another one.
            loadImageTasks.put(jid, "");
            // Posting defers starting the task until after this getView call has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The holder may be rebound to another room before the download ends;
                    // onPostExecute compares the image tag with this room and skips the image on a
                    // mismatch.
                    new loadPictureTask(holder, jid).execute();
                }
            });
        } else {
            try {
                Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(holder.image);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Hashtable<String, String> joinedRooms = null;
        // The room's icon is online when the current account's joined-conferences table has this
        // room's address, offline otherwise; the table must not be null.
        joinedRooms = service.getJoinedConferences(MelodyService.accuntsfull);
        if (!joinedRooms.containsKey(jid)) {
            holder.status.setImageResource(R.drawable.status_ofline);

        } else {
            holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.status_online));

        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Drops the room's connectionTasks entry before showing its details dialog.
                connectionTasks.remove(jid);
                Rooms.dialogPeopoleDetails(g, context);
            }
        });
        return convertView;
    }


    /**
     * Filters are compared in lower case, and the rows are rebuilt only when the text changes, so
     * "Music" after "music" does nothing. An empty string turns filtering off, and null is
     * ignored.
     */
    public void setFilter(String filter) {
        if (filter != null) {
            filter = filter.toLowerCase();
            if (!mFilter.equals(filter)) {
                if (filter.length() > 0) {
                    mFilter = filter;
                    mIsFiltered = true;
                    load();
                } else {
                    mFilter = "";
                    mIsFiltered = false;
                    load();
                }

            }

        }
    }

    public boolean matchFilter(String nick) {

        nick=nick.replaceAll("@conference.chat.example", "").toLowerCase();
        boolean matchesAnyWord = false;
        boolean matchesFilter = true;
        if (nick.indexOf(mFilter) != -1) {
            matchesAnyWord = nick.contains(mFilter);
        }
        if (matchesAnyWord == true) {
            matchesFilter = matchesAnyWord;
        } else {
            matchesFilter = false;
        }

        return matchesFilter;
    }


    /**
     * Orders groups by number in ascending int order; a number that is not a plain int makes
     * Integer.valueOf throw NumberFormatException.
     */
    public class CustomComparator implements Comparator<Groupx> {
        @Override
        public int compare(Groupx o1, Groupx o2) {
            return Integer.valueOf(o1.number).compareTo(Integer.valueOf(o2.number));
        }
    }

    /**
     * Holds the child views of one inflated row, kept in the row's tag so a recycled row can be
     * rebound without further lookups.
     */
    static class ViewHolder {

        protected ImageView image;

        protected ImageView status;

        protected TextView rank;

        protected TextView title;

        protected TextView content;

        protected ProgressBar progress;

    }

    /**
     * Downloads one room's avatar into the cache folder for the row held in holder. The holder and
     * room address are fixed when the task is created.
     */
    public static class loadPictureTask extends AsyncTask<String, Integer, String> {

        private ViewHolder holder;
        private String jid;

        public loadPictureTask(ViewHolder holder, String jid) {
            this.holder = holder;
            this.jid = jid;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The image address comes from the room address, converted by Tools.convertUnicode,
            // with ".jpg" added.
            final String url = "http://chat.example/upload/avaterRoom/" + Tools.convertUnicode(jid) + ".jpg";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(url.getBytes(Charset.forName("UTF8"))); //<- java.nio.charset.Charset
                byte[] resultByte = md.digest();
            } catch (NoSuchAlgorithmException e2) {
            }
            // Creates the cache folder first, because FileOutputStream fails when the parent
            // folder is missing.
            File cacheDir = new File(Constants.PATH);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // A '/' in the room address becomes '%', so the file name stays a single entry in the
            // cache folder.
            String path = Constants.PATH + "/" + jid.replace("/", "%");
            try {
                URL url2 = new URL(url);
                URLConnection ucon = url2.openConnection();
                InputStream is = new BufferedInputStream(new URL(url2.toString()).openStream());
                OutputStream os = new FileOutputStream(path);
                // Copies the response to the file in 1024-byte chunks until read() returns -1 at
                // the end of the stream.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                is.close();
                os.close();

                // Returns the saved path on success and "error" on any exception; onPostExecute
                // tells the two apart by looking for "error".
                return path;
            } catch (Exception e) {
                return "error";
            }
        }

        @Override
        protected void onPreExecute() {

            holder.progress.setVisibility(View.VISIBLE);
            RotatingCircle circle = new RotatingCircle();
            holder.progress.setIndeterminateDrawable(circle);


            circle.setColor(context.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Handler() binds to the calling thread's looper; onPostExecute runs on the main
            // thread, so the delayed code runs there too.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    holder.progress.setVisibility(View.GONE);
                    if (!jid.equals(holder.image.getTag())) {
                        return;
                    }
                    // A saved path loads the downloaded file; "error", an empty or a null result
                    // falls back to the default group avatar.
                    if (result != null && !result.isEmpty()) {
                        if (!result.contains("error")) {
                            try {
                                Picasso.with(context).load(new File(result)).resize(100, 100).transform(new CircleTransform()).into(holder.image);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(holder.image);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        try {
                            Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(holder.image);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 2500);

        }


    }

}
