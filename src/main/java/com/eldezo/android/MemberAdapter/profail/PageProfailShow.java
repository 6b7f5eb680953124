/*
 * Shows the profile of a chat contact or of a conference-room occupant, identified by the "jid"
 * intent extra. onCreate shows the cached avatar from disk. When the service is authenticated, it
 * also starts background tasks that load the vCard, the client version and the presence status
 * (or, for an occupant, the room affiliation and role). Their post-execute steps fill the views
 * held in shared fields. onCreate also sends a "tmez" request message; a later event of type 77
 * makes ReloadTmez show the text left in MsgListener.Tmez with a fading label and a four-second
 * sparkle grid. A button adds PageProfailShow.frindmail to the roster.
 */
package com.eldezo.android.MemberAdapter.profail;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BitmapDrawer;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.util.UIUtil;
import com.daasuu.library.util.Util;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.Wave;
import com.eldezo.R;
import com.eldezo.android.Chats.ChatsDetails;
import com.eldezo.android.Constants;
import com.eldezo.android.IconPicker;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.list.MsgListener;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.EventObserver;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.eldezo.android.vrvbnm.CustomTextView;
import com.eldezo.android.vrvbnm.img;
import com.eldezo.imageslider.FullScreenViewActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

/**
 * The activity registers itself with Global.eventListener in onCreate and removes itself in
 * onPause, so onEvent only fires between those calls. Several views are public static fields,
 * assigned from the current layout each time onCreate runs.
 */
public class PageProfailShow extends AppCompatActivity implements EventObserver {
    public static final String VIEW_NAME_HEADER_TITLE = "detail:header:title";
    /**
     * These static views are reassigned in onCreate, so they refer to the views of the most
     * recently created instance.
     */
    public static TextView frindnumber;
    public static EditText profile1_resurse_tv;
    public static EditText profile1_email_tv;
    public static CustomTextView altmez;
    private ImageView statusivonx;
    private VCard vCard;
    public static Button addfrind;
    /**
     * Raw avatar bytes taken from the vCard in LoadTaskx's delayed step; null there means the
     * contact has no avatar, and the cached avatar file is then deleted.
     */
    private byte[] buffer = null;
    private ProgressBar progresso;
    private SharedPreferences prefs;
    private String jid;
    private img myphoto;
    private TextView myname;
    private TextView addres;
    private TextView mylad;
    private TextView phone;
    private TextView mail;
    private TextView frommy;
    private TextView status_title;
    private TextView status_icon;
    private TextView wep;
    private String version;
    private ThreeBounce mProgVer;
    private ThreeBounce mProgName;
    private ThreeBounce mProgAdrees;
    private ThreeBounce mProgMylad;
    private ThreeBounce mProgPhone;
    private ThreeBounce mProgMail;
    private ThreeBounce mProgFromMy;

    private ThreeBounce mProgWep;
    private MelodyService service;
    /**
     * Roster entry for frindmail, looked up when the add button is pressed; null means the JID is
     * not yet in the roster.
     */
    private RosterEntry entry = null;
    /**
     * Spinner drawn above frindnumber from onCreate until LoadTaskx finishes or LoadStatus finds
     * the contact offline.
     */
    public static Wave mWaveDrawable;
    /**
     * JID that the add button adds; while it is null the button's handler returns without doing
     * anything.
     */
    public static String frindmail;
    private SuperActivityToast supertoast;
     @Override
	public void onPause() {
		// Unregistering here stops ReloadTmez from being triggered while paused, and clearing Tmez
		// makes a later type-77 event a no-op until new text arrives, because ReloadTmez needs
		// more than two characters.
		super.onPause();

        Global.eventListener.removeObserver(this);
        MsgListener.Tmez="";


	}
    private static Timer mTimer;
    private static Bitmap mBitmap;
    private static FPSTextureView mFPSTextureView;
    /**
     * The three containers are built in the constructor, so they exist before any animation or
     * event code adds children to them.
     */
    private Container mTextContainer;
    private Container mBitmapContainer;
    private Container mSparkContainer;
    /**
     * Sends a chat message with body "tmez" to a fixed server address, with the subject set to the
     * local part of jid. For "alice@host/res", split on '@' gives "alice". A JID with no '@' sends
     * the whole string. Nothing is sent without a connection or without a logged-in user.
     */
    private void ChackTmez() {

        String[] sjid = jid.split("\\@");
        XMPPConnection connection;
        connection = service.getConnection(MelodyService.accuntsfull);
        Message msg = new Message("server.example", Message.Type.chat);
        if (connection != null) {
            msg.setBody("tmez");
            msg.setSubject(sjid[0]);
            if (connection != null && connection.getUser() != null) connection.sendPacket(msg);

        }
    }
    private void ChackTmezroom() {
try {
            String[] sjid = jid.split("\\/");
            String nick=sjid[1];
            XMPPConnection connection;
            connection = service.getConnection(MelodyService.accuntsfull);
            Message msg = new Message("server.example", Message.Type.chat);
            if (connection != null) {
                msg.setBody("tmez");
                msg.setSubject(nick);
                if (connection != null && connection.getUser() != null) connection.sendPacket(msg);

            }
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();

	}
   }

    /**
     * The containers must be created here because ReloadTmez and createParabolicMotionBitmap add
     * children to them without checking for null.
     */
    public PageProfailShow() {
        mTextContainer = new Container();
        mBitmapContainer = new Container();
        mSparkContainer = new Container();
    }
    @Nullable
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The service singleton must be fetched before the tmez helpers and the tasks below, which
        // all read it.
        service = MelodyService.getInstance();
         mFPSTextureView = (FPSTextureView) findViewById(R.id.animation_texture_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // After this call onEvent starts receiving events; the second argument is passed through
        // as given.
        Global.eventListener.addObserver(this, 1500);
        progresso = (ProgressBar) findViewById(R.id.progresso);
        DoubleBounce doubleBounce = new DoubleBounce();
        progresso.setIndeterminateDrawable(doubleBounce);
        doubleBounce.setColor(getResources().getColor(R.color.colorPrimary));
        // jid may be a bare, full or room-occupant JID; the later branches and the avatar file
        // name are all derived from it.
        jid = getIntent().getStringExtra("jid");
        myphoto = (img) findViewById(R.id.myphoto);
        frindnumber = (TextView) findViewById(R.id.frindnumber);
        profile1_resurse_tv = (EditText) findViewById(R.id.profile1_resurse_tv);
         profile1_email_tv=(EditText) findViewById(R.id.profile1_email_tv);
         altmez = (CustomTextView) findViewById(R.id.altmez);
        statusivonx = (ImageView) findViewById((R.id.statusivonx));
        addfrind=(Button)findViewById(R.id.addfrind);
        // The add button starts disabled here; every branch of its click handler disables it
        // again.
        addfrind.setEnabled(false);

        mWaveDrawable = new Wave();
        // setCompoundDrawables uses the drawable's existing bounds, so they are set first (50 by
        // 100 pixels); without them the spinner would not be drawn.
        mWaveDrawable.setBounds(0, 0, 50, 100);
        mWaveDrawable.setColor(getResources().getColor(R.color.white));
        frindnumber.setCompoundDrawables(null, mWaveDrawable, null, null);
       // Network work runs only when logged in and jid has more than one character; the avatar
       // code after this block runs in every case.
       if (service.isAuthenticated()&& jid.length()>1) {
           // a regular contact
           if (!jid.contains("@conference.chat.example")) {
               // Sends the tmez request before the tasks start; its answer comes back through the
               // event bus as type 77.
               ChackTmez();

               try {

                   // Each task is started in its own try block so that a failure to start one does
                   // not prevent the others. On API 11 and later, AsyncTask.execute runs the
                   // background parts one after another in this order. onPreExecute runs
                   // synchronously inside execute, so LoadTaskx has assigned status_title and
                   // status_icon before LoadStatus starts.
                   new LoadTaskx().execute();
               } catch (RuntimeException e) {
                   e.printStackTrace();
               } catch (Exception e) {
                   e.printStackTrace();
               }

               try {

                   new LoadVersion().execute();
               } catch (RuntimeException e) {
                   e.printStackTrace();
               } catch (Exception e) {
                   e.printStackTrace();
               }

               try {
                   new LoadStatus().execute();
               } catch (RuntimeException e) {
                   e.printStackTrace();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
           else {
               // an occupant of a conference room
               ChackTmezroom();
               if (jid.contains("@conference.chat.example") && StringUtils.parseResource(jid) != "") {
                   try {
                       new LoadTaskx().execute();
                   } catch (RuntimeException e) {
                       e.printStackTrace();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   try {
                       // LoadStatusRoom ignores its parameters; the three nulls only satisfy the
                       // varargs call.
                       new LoadStatusRoom().execute(new String[]{null, null, null});
                   } catch (RuntimeException e) {
                       e.printStackTrace();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
           }
        }

        final String fname = Constants.PATH + "/" + jid.replace("/", "%");
        File file = new File(fname);
        // Shows the cached avatar if one exists, otherwise the default drawable; both are resized
        // to 100x100 and cropped to a circle. The isFinishing check skips loading into an activity
        // that is closing.
        if (file.exists()) {
            try {
                if(!isFinishing())
                {
                    Picasso.with(PageProfailShow.this)
                            .load(file)
                            .resize(100, 100)
                            .transform(new CircleTransform())
                            .into(myphoto);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if(!isFinishing())
                {
                    Picasso.with(PageProfailShow.this)
                            .load(R.drawable.avatar_contact)
                            .resize(100, 100)
                            .transform(new CircleTransform())
                            .into(myphoto);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Opens the full-screen viewer with the cache path, the escaped JID, and the literal
        // string "null" as the position extra.
        myphoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                Intent intent = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
                intent.putExtra("position", "null");
                intent.putExtra("image", fname);
                intent.putExtra("jidrr", jid.replace("/", "%"));
                startActivity(intent);
            }
        });




        // Handler for the add button: it returns early when jid is empty, when the service is not
        // logged in, or when frindmail is unset.
        addfrind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                if(jid.length()<1)
                    return;
                if( !service.isAuthenticated())
                    return;
                if( frindmail==null)
                    return;
                // Both the display name and the JID to add come from frindmail; the local jid
                // shadows the activity field from here on.
                final String name = PageProfailShow.frindmail;
                final String jid = PageProfailShow.frindmail;
                service.runOnUiThread(new Runnable() {
                    public void run() {
                        // First checks the server roster; a null entry leads to a second check
                        // against the app's own contact list.
                        entry = service.getRoster(MelodyService.accuntsfull).getEntry(jid);
                        if (entry == null) {

                            // Only a JID unknown to both the roster and Global.contactListener is
                            // added. The contact is sent to the server and also added locally with
                            // status 6, subscription "none" and a "new addition" status text. A
                            // CONTACT_UPDATED event of type 2, carrying the JID in the bundle, is
                            // sent so observers can refresh.
                            if (Global.contactListener.getContact(jid) == null) {
                                String accountJid = MelodyService.accuntsfull;
                                String friendsjid = jid;
                                service.addContact(accountJid, friendsjid, name, "");
                                int status = 6;
                                Contact c = new Contact();
                                c.subscription = "none";
                                c.jid = friendsjid;
                                c.name = friendsjid;
                                c.status = status;
                                c.statusText = getString(R.string.Newaddition);
                                Global.contactListener.addContact(c);
                                Bundle b = new Bundle();
                                b.putString("jid",friendsjid);
                                Global.eventListener.sendEvent(2, "CONTACT_UPDATED", b, null);

                                supertoast  = SuperActivityToast.create(PageProfailShow.this, new Style(), Style.TYPE_STANDARD);
                                supertoast.setText(getString(R.string.requestsent))
                                        .setDuration(2000)
                                        .setColor( Color.DKGRAY )
                                        .setFrame(1)
                                        .setAnimations(2).show();
                                // Disabling the button in each branch keeps a second tap from
                                // sending the request again.
                                addfrind.setEnabled(false);



                            } else {
                                // The JID is in the local contact list but has no roster entry; a
                                // red toast says it was already added.
                                supertoast  = SuperActivityToast.create(PageProfailShow.this, new Style(), Style.TYPE_STANDARD);
                                supertoast.setText(MeloDyTalkApp.myGetString(R.string.Thepersonyouhavepreviouslyadded))
                                        .setDuration(2000)
                                        .setColor( Color.RED )
                                        .setFrame(1)
                                        .setAnimations(2).show();
                                addfrind.setEnabled(false);

                            }
                        } else {

                            // The JID already has a roster entry, so the same red "already added"
                            // toast is shown.
                            supertoast  = SuperActivityToast.create(PageProfailShow.this, new Style(), Style.TYPE_STANDARD);
                            supertoast.setText(MeloDyTalkApp.myGetString(R.string.Thepersonyouhavepreviouslyadded))
                                    .setDuration(2000)
                                    .setColor( Color.RED )
                                    .setFrame(1)
                                    .setAnimations(2).show();
                            addfrind.setEnabled(false);




                        }

                    }

                });

            }});
    }

    /**
     * Builds one display object that draws mBitmap and launches it on a parabola from the left
     * edge at the bottom of the texture view. Its horizontal acceleration is random in [15, 22)
     * and its initial vertical velocity random in [-65, -50); negative velocity moves it upward.
     * With rebound off, reaching the bottom fires hitCallback, which removes the object from
     * mBitmapContainer so finished objects do not pile up.
     */
    private void createParabolicMotionBitmap() {
        final DisplayObject bitmapDisplay = new DisplayObject();
        final BitmapDrawer bitmapDrawer = new BitmapDrawer(mBitmap);
        final AnimCallBack hitCallback = new AnimCallBack() {
            @Override
            public void call() {
                mBitmapContainer.removeChild(bitmapDisplay);
            }
        };

              bitmapDisplay.with(bitmapDrawer.dpSize(this))
                .parabolic()
                .transform(0, mFPSTextureView.getHeight())
                  .reboundBottom(false)
                .accelerationX((float) (15 + Math.random() * 7))
                .initialVelocityY((float) (-65 + Math.random() * 15))
                .bottomHitCallback(hitCallback)
                .end();

        mBitmapContainer.addChild(bitmapDisplay);


    }

    /**
     * Does nothing unless altmez exists and MsgListener.Tmez is longer than two characters. If the
     * text contains one of four fixed keywords, the first match in the order checked is replaced
     * by its localized string resource; otherwise the raw text is shown.
     */
    public void ReloadTmez() {
        if(altmez!=null){
        if(MsgListener.Tmez.length()>2) {
            String taxtmez = MsgListener.Tmez;
            if (taxtmez.contains("\u0641\u0636\u064a")) {
                taxtmez = getString(R.string.Silver_haracterization);
            } else if (taxtmez.contains("\u0645\u0644\u0643\u064a")) {

                taxtmez = getString(R.string.Royal_distinction);
            } else if (taxtmez.contains("\u0643\u0631\u0633\u062a\u0627\u0644\u064a")) {

                taxtmez = getString(R.string.Distinguished_hristaly);
            } else if (taxtmez.contains("\u0630\u0647\u0628\u064a")) {
                taxtmez = getString(R.string.golden_distinction);
            }else
                taxtmez=MsgListener.Tmez;




// animation for widget
            altmez.setText(taxtmez);
            // Clearing the shared text means the same value is shown only once, even if another
            // type-77 event arrives.
            MsgListener.Tmez = "";
            service.runOnUiThread(new Runnable() {
                public void run() {
                    // The label fades from 20% to full opacity over one second and repeats
                    // forever; fillAfter keeps the last frame applied.
                    final AlphaAnimation alpha = new AlphaAnimation(.2f, 1f);
                    alpha.setDuration(1000);
                    alpha.setRepeatCount(Animation.INFINITE);
                    alpha.setFillAfter(true);
                    altmez.startAnimation(alpha);
                    mFPSTextureView.addChild(mSparkContainer);

                    Bitmap sparkSpriteSheetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);

                    float windowWidth = UIUtil.getWindowWidth(PageProfailShow.this);
                    float windowHeight = UIUtil.getWindowHeight(PageProfailShow.this) - UIUtil.getStatusBarHeight(PageProfailShow.this);
                    // Each sparkle cell is a 60 dp square converted to pixels for this screen's
                    // density.
                    int size = (int) Util.convertDpToPixel(60, PageProfailShow.this);

                    // The inclusive bounds add one more column and row than fit, so partial cells
                    // at the right and bottom edges are covered too. For example, a width of 1080
                    // px with a 180 px cell gives 1080 / 180 = 6, so i runs 0 to 6, which is 7
                    // columns.
                    for (int i = 0; i <= windowWidth / size; i++) {
                        for (int j = 0; j <= windowHeight / size; j++) {
                            // The sheet is split into frames of equal width, each one thirteenth
                            // of the sheet's width and as tall as the sheet; both count arguments
                            // are 13.
                            SpriteSheetDrawer sparkDrawer = new SpriteSheetDrawer(sparkSpriteSheetBitmap, sparkSpriteSheetBitmap.getWidth() / 13, sparkSpriteSheetBitmap.getHeight(), 13, 13);
                            // Each sprite loops forever at a random frequency of 1, 2 or 3, since
                            // (int)(1 + random * 3) truncates, so neighbouring sparkles are out of
                            // step.
                            sparkDrawer.spriteLoop(true)
                                    .frequency((int) (1 + Math.random() * 3));

                            DisplayObject sparkDisplay = new DisplayObject();

                            // A tween with only a transform places the sprite at its cell's
                            // top-left corner and never moves it.
                            sparkDisplay.with(sparkDrawer)
                                    .tween()
                                    .transform(size * i, size * j)
                                    .end();

                            mSparkContainer.addChild(sparkDisplay);
                        }
                    }

                    // Starts the texture view's frame loop; nothing added above is drawn before
                    // this call.
                    mFPSTextureView.tickStart();

                    // A background thread ends the effect after four seconds by clearing both the
                    // texture view and the spark container. If the sleep is interrupted, it clears
                    // them at once.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // 4 seconds
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mFPSTextureView.removeAllChildren();
                            mSparkContainer.removeAllChildren();
                        }
                    };

                    thread.start();
                }
            });
        }
        }
    }

    /**
     * Logs every event, but only type 77 is handled, and only on API 16 and later, where it calls
     * ReloadTmez; other types are ignored.
     */
    @Override
    public void onEvent(int type, final String contact, Bundle b, ChatsDetails d) {
          Log.e("fffg",type+contact);
          switch (type) {

            case 77:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ReloadTmez() ;

        		}
                break;
            
    }
    }

    /**
     * Joins the client name and version with a newline, then adds the OS on a third line when
     * present. For example, name "Client", version "1.2" and OS "Linux" give "Client\n1.2\nLinux";
     * with no OS the result is "Client\n1.2".
     */
    private String getVersionString(Version v) {
        String osName = v.getOs();
        String os = null;
        String app = v.getName() + "\n" + v.getVersion();
        if (osName != null) {
            os = app + "\n" + osName;
        } else {
            os = app;
        }
        return os;
    }


    /**
     * Maps a presence to a localized label. Null, unavailable and any other non-available,
     * non-error type give "offline", and error gives "no information". For an available presence
     * the mode decides: away, xa, dnd and chat each have a label, and any other mode, including
     * none, gives "online".
     */
    private String getPresence(Presence p) {
        String status = getString(R.string.ofline);
        if (p != null) {
            Presence.Type s = p.getType();
            if (s == Presence.Type.available) {
                Presence.Mode mode = p.getMode();
                if (mode == Presence.Mode.away) {
                    status = getString(R.string.away);
                } else if (mode == Presence.Mode.xa) {
                    status = getString(R.string.not_available);
                } else if (mode == Presence.Mode.dnd) {
                    status = getString(R.string.do_not_disturb);
                } else if (mode == Presence.Mode.chat) {
                    status = getString(R.string.Available);
                } else {
                    status = getString(R.string.online);
                }
            } else if (s == Presence.Type.error) {
                status = getString(R.string.Noinformationavailable);
            }
            else {
                status =getString(R.string.ofline);
            }
        }
         return status;
    }

    /**
     * Only the copystatus view is handled. The status view is looked up here, since
     * LoadTaskx.onPreExecute, which sets status_title, runs only when logged in.
     */
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.copystatus:
                // Reads the status text from the view at click time; copyToClipboard does nothing
                // when that text is empty.
                copyToClipboard(((TextView) findViewById(R.id.status_title)).getText().toString(), getString(R.string.Status_text));
                break;

        }
    }

    /**
     * Casts the argument to LinearLayout, so any other view type throws ClassCastException.
     * Returns the first direct child that is a TextView; Button and EditText count, since they
     * extend TextView. Nested layouts are not searched, and null is returned when no child
     * matches.
     */
    public TextView getChildTextView(View layout) {
        LinearLayout l = (LinearLayout) layout;
        for (int i = 0; i < l.getChildCount(); i++) {
            View c = l.getChildAt(i);
            if (c instanceof TextView)
                return (TextView) c;
        }

        return null;
    }


    /**
     * In the background it collects the status text, the presence, the icon picker, the available
     * resources and the subscription state. onPostExecute then writes the status views that
     * LoadTaskx.onPreExecute looked up.
     */
    private class LoadStatus extends AsyncTask<String, Void, Void> {
        private RosterEntry re = null;
        private String xsubsc = null;
        private String statusText;
        private String resource1;
        private IconPicker ip;
        private Presence p;
        @Override
        protected Void doInBackground(String... p1) { String node = service.getNode(MelodyService.accuntsfull, jid);
            // When the contact's capabilities node contains a fixed URI (compared in lower case),
            // a normal message carrying property "test" = 5 and a time-based packet id is sent on
            // its own thread. No reply is awaited.
            if (node != null && node.toLowerCase().contains("http://eldezo.com/caps")) {
                final Message finalMsg = new Message(jid, Message.Type.normal);

                String id = "" + System.currentTimeMillis();
                finalMsg.setProperty("test", 5);
                finalMsg.setPacketID(id);

                new Thread() {
                    @Override
                    public void run() {
                            XMPPConnection connection;
                            connection = service.getConnection(MelodyService.accuntsfull);
                            if (connection != null && connection.getUser() != null)
                                connection.sendPacket(finalMsg);
                    }
                }.start();
            }
                 statusText = service.getStatus(MelodyService.accuntsfull, jid);
                // A null status becomes a single space, so the label is blank rather than showing
                // stale layout text.
                if (statusText == null)
                    statusText = " ";
                ip = service.getIconPicker();
                p = service.getPresence(MelodyService.accuntsfull, jid);
                Iterator<Presence> presences = service.getRoster(MelodyService.accuntsfull).getPresences(jid);
                resource1 = "";
                // Joins the resource of each available presence, each followed by a newline. For
                // example, online resources "phone" and "pc" give "phone\npc\n".
                if (presences != null) {
                    for (; presences.hasNext(); ) {
                        Presence presence = presences.next();

                        if (presence.isAvailable()) {

                            String resource = StringUtils.parseResource(presence.getFrom()) + "\n";
                            resource1 += resource;

                        }
                    }
                }
                try {
                    re = service.getRoster(MelodyService.accuntsfull).getEntry(jid);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the roster entry's subscription type name, or a "not added" message when
                // the JID has no entry.
                if (re != null) {
                    xsubsc = re.getType().name();
                } else {
                    xsubsc = getString(R.string.Youarenotadded);
                }
                
            return null;
        }
        @Override
        protected void onPreExecute() {
             // onPreExecute runs on the main thread, so the spinner starts before the background
             // lookup begins.
             mWaveDrawable.start();
        
        }
        @Override
        protected void onPostExecute(Void p1) {
            try {
                service.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {


                        // status_title and status_icon are non-null here only because
                        // LoadTaskx.onPreExecute ran first; any NullPointerException caught below
                        // shows a "try again later" toast.
                        status_title.setText(statusText);
                        statusivonx.setImageBitmap(ip.getIconByPresence(p));
                        status_icon.setText(getPresence(p));
                        // When the label is the offline one, the spinner is stopped and removed
                        // from frindnumber, since no number will follow.
                        if (getPresence(p).contains(getString(R.string.ofline))) {
                            mWaveDrawable.stop();
                            frindnumber.setCompoundDrawables(null, null, null, null);
                        }


                    }

                });
            } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
             
        }
    }

    /**
     * Loads the contact's vCard over the current connection in the background. Any load failure is
     * ignored, and the delayed step fills the views from whatever the VCard object holds. The
     * returned 1 carries no meaning.
     */
    private class LoadTaskx extends AsyncTask<Integer, Integer, Integer> {
private RosterEntry re = null;

        @Override
        protected Integer doInBackground(Integer... p1) {

            vCard = new VCard();
                try {
                    vCard.load(service.getConnection(MelodyService.accuntsfull), jid);
                } catch (Exception e) {
                }
                
            return 1;
        }
        @Override
        protected void onPreExecute() {

                // These lookups also assign status_title and status_icon, which LoadStatus and
                // LoadStatusRoom use later, so this task must be started before them.
                myname = (TextView) findViewById(R.id.myname);
                addres = (TextView) findViewById(R.id.addres);
                mylad = (TextView) findViewById(R.id.mylad);
                frommy = (TextView) findViewById(R.id.frommy);
                status_title = (TextView) findViewById(R.id.status_title);
                status_icon = (TextView) findViewById(R.id.status_icon);
            mProgName = new ThreeBounce();
            mProgName.setBounds(0, 0, 50, 100);
            mProgName.setColor(getResources().getColor(R.color.white));
            mProgAdrees = new ThreeBounce();
            mProgAdrees.setBounds(0, 0, 50, 100);
            mProgAdrees.setColor(getResources().getColor(R.color.white));
            mProgMylad = new ThreeBounce();
            mProgMylad.setBounds(0, 0, 50, 100);
            mProgMylad.setColor(getResources().getColor(R.color.white));
            mProgFromMy = new ThreeBounce();
            mProgFromMy.setBounds(0, 0, 50, 100);
            mProgFromMy.setColor(getResources().getColor(R.color.white));

            // Each field shows a ThreeBounce spinner as its bottom drawable, with bounds set
            // above, until the delayed step removes it.
            myname.setCompoundDrawables(null, null, null, mProgName);
            addres.setCompoundDrawables(null, null, null, mProgAdrees);
            mylad.setCompoundDrawables(null, null, null, mProgMylad);
            frommy.setCompoundDrawables(null, null, null, mProgFromMy);
            mProgName.start();
            mProgAdrees.start();
            mProgMylad.start();
            mProgFromMy.start();
            progresso.setVisibility(View.VISIBLE);
           }

        @Override
        protected void onPostExecute(Integer p1) {
            // The Handler is created on the main thread, where onPostExecute runs, so the runnable
            // also runs there, 1200 ms later.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progresso.setVisibility(View.GONE);
                        mProgName.stop();
                        mProgAdrees.stop();
                        mProgMylad.stop();
                        mProgFromMy.stop();
                        myname.setCompoundDrawables(null, null, null, null);
                        addres.setCompoundDrawables(null, null, null, null);
                        mylad.setCompoundDrawables(null, null, null, null);
                        frommy.setCompoundDrawables(null, null, null, null);
                        // Removes the wave spinner that onCreate placed above frindnumber.
                        frindnumber.setCompoundDrawables(null, null, null, null);

                        buffer = vCard.getAvatar();

                        try {
                service.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                                // A received avatar replaces the cached file: the old file is
                                // deleted, the folder is created if needed, and the bytes are
                                // written. The finally block then clears Picasso's cache for that
                                // file, so the new image is loaded rather than the one shown in
                                // onCreate. If the stream cannot be opened, nothing is written,
                                // the file no longer exists, and the earlier image stays.
                                if (buffer != null) {
                                FileOutputStream fos = null;
                                String fileName = jid.replaceAll("/", "%");
                                File dir = (new File(Constants.PATH));
                                File avatarFile = (new File(Constants.PATH + "/" + fileName));

                                if (avatarFile.exists()) {
                                    avatarFile.delete();
                                    }

                                if (!dir.exists()) {
                                    dir.mkdirs();
                                    }

                                try {
                                fos = new FileOutputStream(Constants.PATH + "/" + fileName);
                                } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                }

                                try {
                                try {
                                if (fos != null) {
                                fos.write(buffer);
                                fos.close();
                                }
                                } catch (IOException e) {
                                e.printStackTrace();
                                }
                                } finally {
                                Picasso.with(PageProfailShow.this).invalidate(avatarFile);
                                if (avatarFile.exists()) {
                                    try {
                                    if(!isFinishing())
                                    {
                                        Picasso.with(PageProfailShow.this)
                                                .load(avatarFile)
                                                .resize(100, 100)
                                                .transform(new CircleTransform())
                                                .into(myphoto);
                                    }

                                    } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    }
                                }
                                }
                            }
                            else {
                                // With no avatar in the vCard, the cached file is deleted and the
                                // default avatar is shown.
                                String fileName = jid.replaceAll("/", "%");

                                File avatarFile = (new File(Constants.PATH + "/" + fileName));

                                if (avatarFile.exists()) {
                                    avatarFile.delete();
                                    }
                                try {
                                if(!isFinishing())
                                {
                                    Picasso.with(PageProfailShow.this)
                                            .load(R.drawable.avatar_contact)
                                            .resize(100, 100)
                                            .transform(new CircleTransform())
                                            .into(myphoto);
                                }

                                } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                }

                            }
                            if (vCard.getNickName() != null) {
                                myname.setText(vCard.getNickName());
                                } else if ((StringUtils.parseServer(jid).contains("conference"))) {
                                myname.setText(StringUtils.parseResource(jid));
                                } else {
                                myname.setText(StringUtils.parseName(jid));
                                }
                            // Address, birthday (the BDAY field) and organization are set only
                            // when present, so missing fields keep the layout's text.
                            if (vCard.getAddressHomex() != null) {
                                addres.setText(vCard.getAddressHomex());
                                }
                            if (vCard.getField("BDAY") != null) {
                                mylad.setText(vCard.getField("BDAY"));
                                }

                            if (vCard.getOrganization() != null) {
                                frommy.setText(vCard.getOrganization());
                                }
                            }
                                });
                            } catch (NullPointerException e) {
                                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                           }
                        }
            }, 1200);

        }
    }

    /**
     * Sends a version IQ GET to the full address of the first presence and waits up to 5 seconds
     * for a packet with the same time-based id. The collector is created before sending so an
     * early reply is not missed. The loop returns whatever that wait yields, reply or null. It
     * only moves to the next presence when the received packet is not an IQ.
     */
    private class LoadVersion extends AsyncTask<Void,Void,IQ> {
        @Override
        protected IQ doInBackground(Void... p1) {
            Iterator<Presence> ps = service.getRoster(MelodyService.accuntsfull).getPresences(jid);
            for (; ps.hasNext(); ) {
                Presence presence = ps.next();
                Version version = new Version();
                version.setPacketID(System.currentTimeMillis() + "");
                version.setType(IQ.Type.GET);
                version.setTo(presence.getFrom());
                PacketCollector collector = service.getConnection(MelodyService.accuntsfull).createPacketCollector(new PacketIDFilter(version.getPacketID()));
                service.getConnection(MelodyService.accuntsfull).sendPacket(version);
                try {
                    IQ result = (IQ) collector.nextResult(5000);
                    return result;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            mProgVer = new ThreeBounce();
            mProgVer.setBounds(0, 0, 100, 100);
            mProgVer.setColor(getResources().getColor(R.color.colorPrimary));
            mProgVer.start();
             
        }
        @Override
        protected void onPostExecute(IQ result) {
            // Stops the spinner that onPreExecute created and started.
            mProgVer.stop();
            try {
            // Only a RESULT-type reply is formatted; null or an error type shows the "unknown"
            // string in the version view.
            if (result != null && result.getType() == IQ.Type.RESULT) {
                Version version = (Version) result;
                    String v=getVersionString(version);
                ((TextView) findViewById(R.id.version)).setText(v);
            } else {
                 String v = getString(R.string.unknown);
                ((TextView) findViewById(R.id.version)).setText(v);
            }
            } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        

        }
    }
    /**
     * Queries the version of jid itself rather than of each presence, waiting up to 9 seconds for
     * the packet with the matching id.
     */
    private class LoadVer extends AsyncTask<String,Void,IQ> {
        @Override
        protected IQ doInBackground(String... p1) {

            Version version = new Version();
            version.setPacketID(System.currentTimeMillis() + "");
            version.setType(IQ.Type.GET);
            version.setTo(jid);
            PacketCollector collector = service.getConnection(MelodyService.accuntsfull).createPacketCollector(new PacketIDFilter(version.getPacketID()));
            service.getConnection(MelodyService.accuntsfull).sendPacket(version);
               IQ result = (IQ) collector.nextResult(9000);

            return result;
        }
        @Override
        protected void onPreExecute() {
            mProgVer = new ThreeBounce();
            mProgVer.setBounds(0, 0, 100, 100);
            mProgVer.setColor(getResources().getColor(R.color.colorPrimary));
            mProgVer.start();

        }
        @Override
        protected void onPostExecute(IQ result) {
            mProgVer.stop();
            try {
                if (result != null && result.getType() == IQ.Type.RESULT) {
                    Version version = (Version) result;
                    String v=getVersionString(version);

                } else {
                    String v = getString(R.string.unknown);
                }
            } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }


        }
    }
    /**
     * Room-occupant version of LoadStatus. It reads presence and status, and from the MUC user
     * extension of the occupant's presence it takes the affiliation, role and real JID for
     * onPostExecute.
     */
    private class LoadStatusRoom extends AsyncTask<String, Void, Void> {
        private RosterEntry re = null;
        private String stat = "";
        private String statusText;
        private IconPicker ip;
        private Presence p;
        private String jidrole;
        private String g = "";
        @Override
        protected Void doInBackground(String... p1) {



            ip = service.getIconPicker();

            String node = service.getNode(MelodyService.accuntsfull, jid);
            // Same capabilities check and "test" message as in LoadStatus, sent on its own thread
            // without waiting for a reply.
            if (node != null && node.toLowerCase().contains("http://eldezo.com/caps")) {
            final Message finalMsg = new Message(jid, Message.Type.normal);

            String id = "" + System.currentTimeMillis();

            finalMsg.setType(Message.Type.normal);
            finalMsg.setProperty("test", 5);
            finalMsg.setPacketID(id);
            new Thread() {
            @Override
            public void run() {
                XMPPConnection connection;
                connection = service.getConnection(MelodyService.accuntsfull);
                if (connection != null && connection.getUser() != null)
                    connection.sendPacket(finalMsg);
            }
            }.start();
            }



              service.getRoster(MelodyService.accuntsfull).getPresences(jid);
                	try {
                      re = service.getRoster(MelodyService.accuntsfull).getEntry(jid);
                	
                	 
                	} catch (NullPointerException e) {
                  e.printStackTrace();
                	}
                	catch (RuntimeException e) { 
                 e.printStackTrace();
                	}
                // Bare room address: the local part and server joined with '@', without the
                // nickname.
                g = StringUtils.parseName(jid) + "@" + StringUtils.parseServer(jid);

                p = service.getPresence(MelodyService.accuntsfull, jid);
                statusText = service.getStatus(MelodyService.accuntsfull, jid);
                	Presence presence = service.getPresence(MelodyService.accuntsfull, jid);
                	// Reads the extension defined by the standard multi-user chat protocol, which
                	// carries the occupant's affiliation, role and, when disclosed, real JID.
                	MUCUser mucUser = (MUCUser) presence.getExtension(
                	"x", "http://jabber.org/protocol/muc#user");
                	if (mucUser != null) {
                	MUCUser.Item item = mucUser.getItem();
                	String affiliation = item.getAffiliation();
                	String affiliationText="";
                    String roleText="";
                	// Affiliations owner, admin and member get their own labels, and none is
                	// labelled as participant; any other affiliation leaves the text empty.
                	if (affiliation.equals("owner")) 
                  affiliationText = getString(R.string.owner);
                	
                	if (affiliation.equals("admin")) 
                  affiliationText = getString(R.string.admin);
                	
                	if (affiliation.equals("member")) 
                  affiliationText = getString(R.string.member);
                	
                    if (affiliation.equals("none")) 
                  affiliationText = getString(R.string.participant);

                	   String role = item.getRole();
                	// Roles participant, moderator and visitor get labels; any other role, such as
                	// none, leaves the role text empty.
                	if (role.equals("participant"))
                
                  
                  roleText = getString(R.string.participant);
                	
                   if (role.equals("moderator")) 
                  roleText = getString(R.string.moderator);
                	
                	if (role.equals("visitor")) 
                  roleText = getString(R.string.visitor);
                	
                		// Builds a label with a leading space. For example, owner with moderator
                		// gives " <owner>/<moderator>" in localized text.
                		if(affiliation!=null&&role!=null)
                	stat =" "+affiliationText+"/"+roleText;
                	
                	String realJid = item.getJid();
                	// A real JID of three characters or fewer counts as absent, and jidrole falls
                	// back to the occupant's room JID.
                	if (realJid != null && realJid.length() > 3) {
                    jidrole = realJid;

                	} else {
                    jidrole = jid;
                	}  
                  
                	}
                          
                return null;
               
        }
        @Override
        protected void onPreExecute() {
            
        }
        @Override
        protected void onPostExecute(Void p1) {
          try {
                 PageProfailShow.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A jidrole outside a conference server means the occupant's real
                            // address is known. Its resource and bare address are then shown in
                            // the two previously hidden fields; for example, "bob@host/phone"
                            // gives "phone" and "bob@host".
                            if (!(StringUtils.parseServer(jidrole).contains("conference"))) {

                                // the occupant's real address is known
                                profile1_resurse_tv.setVisibility(View.VISIBLE);
                                profile1_email_tv.setVisibility(View.VISIBLE);
                                profile1_resurse_tv.setText(StringUtils.parseResource(jidrole));
                                profile1_email_tv.setText(StringUtils.parseBareAddress(jidrole));
                                  }

                            // Fills the status text, the presence icon and the presence label;
                            // status_title and status_icon were looked up by
                            // LoadTaskx.onPreExecute.
                            status_title.setText(statusText);
                             statusivonx.setImageBitmap(ip.getIconByPresence(p));
                            status_icon.setText(getPresence(p));

                                }


                });
            } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
          
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop(); 

	}

		/**
		 * Does nothing, not even the toast, for null or empty text. Before API 11 it uses the
		 * legacy text clipboard; later versions store a ClipData with a fixed clip label. The
		 * label argument appears only in the toast, which is shown at the bottom right with a 50
		 * px offset.
		 */
		public void copyToClipboard(String text, String label) {

		    if (text != null && text.length() >= 1) {

		        int sdk = android.os.Build.VERSION.SDK_INT;

		        if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB){

		            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		            clipboard.setText(text);

		        } else {

		            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		            ClipData clip = ClipData.newPlainText("Your OTP", text);

		            clipboard.setPrimaryClip(clip);

		        }
		        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Textcopied) + ": " + label, Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, 50, 50);
		        toast.show();

		    }

		}
}
