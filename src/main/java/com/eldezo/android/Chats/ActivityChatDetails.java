/*
 * Starts from a "jid" extra, and optionally a serialized Contact, to settle friend, jidChat and
 * whether the screen is a room, then wires the views and an adapter over the message list that
 * MelodyService keeps per account and jid. onResume binds the screen to the service: it marks the
 * chat current and read, loads the last ten stored messages from the content provider when the
 * in-memory list is empty, sends read receipts and registers with Global.eventListener, and
 * onPause undoes the registration and saves the draft. Changes from elsewhere arrive through
 * onEvent, which refreshes the list, the typing status, the selection count or a short animation.
 * The send button sends text, or records a voice note on hold while the input is empty, and one
 * static MediaPlayer plays audio messages while a Handler loop moves the seekbar. Room screens
 * also get two drawers: room settings and moderation on the start side, occupants on the end side.
 */
package com.eldezo.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.OnNavigationMenuEventListener;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BitmapDrawer;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.drawer.TextDrawer;
import com.daasuu.library.util.UIUtil;
import com.daasuu.library.util.Util;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.eldezo.R;
import com.eldezo.android.ChatsItem;
import com.eldezo.android.Conference;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.ChatsNewx;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.Contactx;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MemberAdapter.Member;
import com.eldezo.android.MemberAdapter.profail.PageProfailShow;
import com.eldezo.android.MessageLog;
import com.eldezo.android.Notify;
import com.eldezo.android.UserRoomItem;
import com.eldezo.android.activity.AnimButton;
import com.eldezo.android.activity.filetransfer.SendToActivity;
import com.eldezo.android.activity.ui.ViewProxy;
import com.eldezo.android.adp.CuntAdapter;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.emoji.EmojiEditText;
import com.eldezo.android.emoji.EmojiPopup;
import com.eldezo.android.emoji.emoji.Emoji;
import com.eldezo.android.emoji.listeners.OnEmojiBackspaceClickListener;
import com.eldezo.android.emoji.listeners.OnEmojiClickedListener;
import com.eldezo.android.emoji.listeners.OnEmojiPopupDismissListener;
import com.eldezo.android.emoji.listeners.OnEmojiPopupShownListener;
import com.eldezo.android.emoji.listeners.OnSoftKeyboardCloseListener;
import com.eldezo.android.emoji.listeners.OnSoftKeyboardOpenListener;
import com.eldezo.android.list.MsgListener;
import com.eldezo.android.mymenu.ActionItem;
import com.eldezo.android.mymenu.QuickAction;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.DataFormActivity;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.nawrs.ProfailActivity;
import com.eldezo.android.nawrs.RoomDialogSeting;
import com.eldezo.android.nawrs.service;
import com.eldezo.android.room.Groupx;
import com.eldezo.android.room.MucAdminMenu;
import com.eldezo.android.room.MucUserAdapter;
import com.eldezo.android.room.Owner;
import com.eldezo.android.room.SubjectActivity;
import com.eldezo.android.talk.EventObserver;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.eldezo.android.vrvbnm.CustomTextView;
import com.eldezo.android.vrvbnm.FloatingActionButton;
import com.mydynamictoast.MyCustomToast;
import com.mydynamictoast.MyDynamicToast;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

import static com.eldezo.android.nawrs.MelodyService.accuntsfull;
import static com.eldezo.android.talk.MeloDyTalkApp.myGetString;

/**
 * One conversation screen, either a one-to-one chat or a multi-user room (isMuc). Most views and
 * state are static so that static helpers such as StartPlaye, showMessageActions and sendmessagemuc can
 * reach them. They always point at the most recently created instance, and a newer instance
 * replaces them.
 */
public class ActivityChatDetails extends AppCompatActivity implements EventObserver, AbsListView.OnScrollListener {
    public final static int progress_bar_type = 0;
    /**
     * Used twice: as the Intent extra key under which navigate passes the Contact, and as the
     * shared-element transition name that iniComponen gives the input pane and navigate gives its
     * transition view, so both ends of the animation match.
     */
    public static String KEY_FRIEND = "com.eldezo.android.adapter.Contact";
    /**
     * Transition name given to the toolbar in iniComponen.
     */
    public static String KEY_FRIENDZ = "com.eldezo.android.adapter.Contactz";
    /**
     * Delay in milliseconds between two runs of updatePosition, so the seekbar and the
     * remaining-time label refresh twice a second while audio plays.
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * Static so that static code (StartPlaye, updatePosition) and instance code (stopPlay, the
     * click listener, onDestroy) all pass the same object to handler.removeCallbacks.
     * updatePosition reposts it, so it keeps running until one of those calls removes it.
     */
    private static final Runnable updatePositionRunnable = new Runnable() {
        public void run() {
            updatePosition();
        }
    };
    /**
     * Opened on the "com.MeloDyTalk.block" file; the unblock branch of the block menu item removes
     * the "jid_<name>" entry through it.
     */
    public static SharedPreferences pref;
    /**
     * finalTime holds the track duration in milliseconds, set by StartPlaye; timeElapsed holds the
     * current position, written on every updatePosition tick.
     */
    public static double timeElapsed, finalTime, timeRemaining;
    /**
     * Own nickname in the room. Read from the room in onCreate, changed by setNickDialog, and sent
     * with room text, images and voice notes. Being static, it keeps the previous value when
     * onCreate finds no room object.
     */
    public static String myNick = "";
    /**
     * multi means messages are being selected: createOptionMenu then shows the selection menu, and
     * onBackPressed leaves the mode before doing anything else. clearSelection sets it back to
     * single.
     */
    public static ViewMode viewMode = ViewMode.single;
    /**
     * The raw "jid" extra. Used for the toolbar title, block handling, chat-state packets and for
     * filtering event 4, while message lists use friend.jid. The two can differ when a Contact
     * extra supplies friend.
     */
    private static String jidChat = "";
    /**
     * Not null once onCreate has run, since a placeholder contact is created when none is known
     * for the jid.
     */
    private static Contact friend;
    /**
     * Static so that showMessageActions, which has no instance, can write quotes and replies into
     * the input.
     */
    private static EmojiEditText et_content;
    private static SeekBar media_seekbar;
    private static LinearLayout player_layout;
    /**
     * The only player for the screen. onCreate creates it, onDestroy of the latest instance
     * releases it and sets it to null, and the static helpers catch the NullPointerException that
     * follows.
     */
    private static MediaPlayer player;
    private static TextView total_time;
    private static TextView run_time;
    private static ImageView play_audio;
    private ImageView cancel_audio;
    /**
     * Path of the last file given to StartPlaye. StartPlaye(null) plays it again when play is
     * pressed after a stop.
     */
    private static String currentFile = "";
    /**
     * The room object for this screen. It stays null for one-to-one chats, and also when the room
     * is missing from the service's conference map.
     */
    private static MultiUserChat muc;
    /**
     * True while the player holds a prepared track that can be resumed with start(). stopPlay sets
     * it false, so the next tap on play reloads currentFile through StartPlaye(null) instead.
     */
    private static boolean isStarted = true;
    /**
     * Default shared preferences. They provide the sent-message counter, toolbar color, chat
     * background, message color and nick separator.
     */
    private static SharedPreferences prefs;
    /**
     * Latest instance, used by the static helpers for context and by onDestroy to decide whether
     * this instance owns the player.
     */
    private static Activity activity;
    /**
     * Set in onCreate from friend.jid. It decides whether text goes to the room or to the service,
     * whether chat-state packets are sent, and which menus and drawers are shown.
     */
    private static boolean isMuc;
    private static ListView listview;
    public static ChatDetailsListAdapter adapter;
    private static SuperToast toast;
    /**
     * Set when a room occupant is opened as a private chat, so that Back on the private chat
     * reopens the room's bare address instead of only closing.
     */
    private static boolean FromChat;
    /**
     * The MelodyService singleton that holds message lists, presence, roster, chat states and
     * connections for each account.
     */
    private static MelodyService service;
    /**
     * Options menu kept from onCreateOptionsMenu, so createOptionMenu can rebuild it later when
     * the selection count or the block state changes.
     */
    private static Menu menu;
    /**
     * Created on the UI thread in onCreate, so updatePositionRunnable always runs there.
     */
    private static Handler handler;
    /**
     * Request codes sent with startActivityForResult and told apart in onActivityResult:
     * ROOMCHANGE uploads a room picture, IMGCHAT sets the chat background, and REQUEST_FILEX sends
     * an image message.
     */
    private static final int ROOMCHANGE = 68;
    private static final int IMGCHAT = 94;
    private static final int REQUEST_FILEX = 22;
    private FloatingActionButton fab;
    /**
     * Shows the nick carried by event 465 for this chat.
     */
    private CustomTextView fromupload;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout rocketLay;
    private RelativeLayout settingLay;
    private ImageView rocketImg, snowImg1;
    private ImageView rocketFogImg;
    private ImageView rocketSmoke;
    private RelativeLayout ratelay;
    private ImageView rewardImage;
    private ImageView tickImage;
    private ImageView rateStarImage;
    private RelativeLayout tickLay;
    private ImageView rippleImg;
    CoordinatorLayout snackbarCoordinatorLayout;
    private Animation fadeIn, toMidAnimation, topToBottmFog, bottomToUp, toptoFixposAnim, upwordAnim, bottomTopAnimation, rotation, shakeAnim, tickShakeAnim;
    private Animation fadeOut, TopToBottomDown;
    private RecyclerView runningRecycler;
    private ActionBar actionBar;
    private believe.cht.fadeintextview.TextView tollbarstatus;
    private TextView hamburger_count;
    private SublimeNavigationView navigationView;
    private TextView MyName;
    private TextView MyAdmin;
    private ImageView MyNameEdit;
    private RelativeLayout bottomHeader;
    private ImageView Myphoto;
    private ListView rightNickList;
    private MucUserAdapter usersAdapter;
    private AnimButton btn_send;
    private EmojiPopup emojiPopup;
    private ImageView emojiButton;
    private ProgressDialog pDialog;
    /**
     * Number of room messages sent, read in onResume from the "svd_posqzsd" preference and raised
     * by AddPontic after every successful room send.
     */
    private long ramused;
    private Runnable runner;
    int counter = 0;
    private ViewGroup rootView;
    private String attachPath;
    private Bitmap mBitmap;
    private ImageView imgsend;
    private boolean tochat = false;
    /**
     * Drawing containers for the texture view. mSparkContainer is attached in onCreate; event 8
     * attaches the text and bitmap containers and a helper thread detaches them five seconds
     * later.
     */
    private Container mTextContainer = new Container();
    private Container mBitmapContainer = new Container();
    private FPSTextureView mFPSTextureView;
    /**
     * Nick shown by the event-8 animation. It keeps its last value when an event carries no nick.
     */
    private String nicknewanim = "";
    /**
     * Timer that launches bitmaps during the event-8 animation. A newer event replaces it, which
     * is why the helper thread compares it before clearing it.
     */
    private Timer mTimer;
    /**
     * True only between the start and end of a user drag on the seekbar. onProgressChanged seeks
     * only then, so the setProgress calls made by updatePosition never feed back into seekTo.
     */
    private boolean isMoveingSeekBar = false;

    /**
     * Filled from the service in onCreate. The selection helpers fetch the list from the service
     * again rather than reading this field.
     */
    private List<ChatsDetails> items = new ArrayList<>();
    /**
     * Whether a composing state has been sent for the current burst of typing, so the packet goes
     * out once when typing starts and active once when the input is emptied. onResume resets it.
     */
    private boolean compose = false;
    /**
     * True when the input is empty, which is when a press on the send button starts recording.
     * contentWatcher sets it on every text change, including the draft restored in onResume.
     */
    private boolean IsRecod = false;
    private View recordPanel;
    private TextView recordTimeText;
    private ImageView recording_img;

    private TextView slideToCancelTextView;
    private View slideText;
    /**
     * startedDraggingX is -1 while no slide-to-cancel drag is in progress. distCanMove is the
     * leftward drag, in pixels, that cancels a recording; it starts at dp(80), which is 80, and is
     * recomputed when a drag begins.
     */
    private float startedDraggingX = -1, distCanMove = dp(80);
    private Timer timer;
    /**
     * startTime is the uptime at which recording started. MyTimerTask subtracts it from the
     * current uptime and adds timeSwapBuff to get the duration shown.
     */
    private long startTime = 0;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    /**
     * Millisecond timestamp used as the base name of the .3gpp file.
     */
    private String recordingName = "";
    /**
     * True while a recording may be sent. The slide-to-cancel branch sets it false, so the release
     * that ends the same gesture does not send a deleted file.
     */
    private boolean IsRecodCansel = true;
    MediaRecorder recorder;
    long updatedTime = 0L;
    /**
     * Keeps the send button, the image button, the record mode and the typing state in step with
     * whether the input holds text.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // State 1 is used for an empty input and state 2 when there is text.
            btn_send.goToState(editable.length() == 0 ? 1 : 2);

            // With text present: leave record mode and slide the image button out, animating it
            // only if it was still showing.
            if (editable != null && editable.length() > 0) {
                IsRecod = false;
                Animation _in = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.push_left_out);
                if (imgsend.getVisibility() != View.GONE) {
                    imgsend.startAnimation(_in);
                }
                imgsend.setVisibility(View.GONE);
                // Only one-to-one chats send chat states, and compose ensures the composing packet
                // is sent once per burst rather than on every keystroke.
                if (!compose && !isMuc) {
                    compose = true;
                    service.setChatState(accuntsfull, friend.jid, ChatState.composing);
                }
            } else {
                // Empty input: a press on the send button now starts recording, and the image
                // button returns.
                IsRecod = true;
                Animation _in = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.pull_in_left);
                imgsend.startAnimation(_in);
                if (imgsend.getVisibility() != View.VISIBLE) {
                    imgsend.setVisibility(View.VISIBLE);
                }
                // The active state goes out only if composing was sent earlier, so clearing an
                // input that was already empty sends nothing.
                if (compose && !isMuc) {
                    compose = false;
                    service.setChatState(accuntsfull, friend.jid, ChatState.active);
                }
            }
        }
    };
    private Container mSparkContainer = new Container();
    /**
     * Click handler shared by the play and cancel buttons of the audio panel.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.play_audio:
                    try {
                        // Pausing removes the pending tick first so the seekbar stops at the
                        // paused position. If the player has already been released, isPlaying
                        // throws the NullPointerException caught below.
                        if (player.isPlaying()) {
                            if (handler != null) {
                                handler.removeCallbacks(updatePositionRunnable);
                            }
                            player.pause();

                            play_audio.setImageResource(R.drawable.ic_fab_play);
                        } else {

                            // isStarted true means a paused track is still loaded and can resume
                            // where it stopped. False means stopPlay has reset the player, so
                            // StartPlaye(null) reloads currentFile from the beginning.
                            if (isStarted == true) {
                                player.start();
                                play_audio.setImageResource(R.drawable.ic_fab_paus);
                                updatePosition();
                            } else {
                                StartPlaye(null);
                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.cancel_audio:
                    try {
                        // While playing, cancel stops, hides the panel and resets the player
                        // through stopPlay. When paused or already stopped, it only slides the
                        // panel away and leaves the player as it is.
                        if (player.isPlaying()) {
                            if (handler != null) {
                                handler.removeCallbacks(updatePositionRunnable);
                            }
                            stopPlay();
                            play_audio.setImageResource(R.drawable.ic_fab_play);
                        } else {
                            Animation _in = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
                            player_layout.startAnimation(_in);
                            player_layout.setVisibility(View.GONE);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Runs when a track ends and resets the panel and player through stopPlay.
     */
    private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlay();
        }
    };
    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls the completion
     * listener, and a playback error also ends in stopPlay.
     */
    private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            return false;
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isMoveingSeekBar = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isMoveingSeekBar = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only a drag by the user seeks. The progress value is in milliseconds because
            // StartPlaye sets the seekbar maximum to the track duration.
            if (isMoveingSeekBar) {
                player.seekTo(progress);

                Log.i("OnSeekBarChangeListener", "onProgressChanged");
            }
        }
    };


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Hides the scroll-to-bottom button when the last row is on screen and shows it once at least
     * two rows lie below the visible ones. One hidden row changes nothing, which stops the button
     * flickering near the end. Example: 50 rows, first visible 40, 8 visible gives 48, which is
     * below 49, so the button shows unless a drawer is open.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount) {
            fab.hideFloatingActionButton();
        } else if (lastInScreen < totalItemCount - 1) {
            final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (!mDrawerLayout.isDrawerOpen(Gravity.END) && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                fab.showFloatingActionButton();
            }
        }
    }

    /**
     * Opens the screen with the contact as a serialized extra and a shared-element animation from
     * transitionImage, which is also kept in parent_view.
     */
    public static void navigate(AppCompatActivity activity, View transitionImage, Contact mContact) {
        Intent intent = new Intent(activity, ActivityChatDetails.class);
        intent.putExtra(KEY_FRIEND, mContact);
        parent_view = transitionImage;
        ActivityCompat.startActivity(activity, intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionImage, KEY_FRIEND).toBundle());
    }

    /**
     * Zooms the image view out, swaps in the new bitmap when that animation ends, then zooms back
     * in. The second animation is started from the first one's end callback so the swap happens
     * while the view is fully zoomed out.
     */
    public void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.zoom_out);
        final Animation anim_in = AnimationUtils.loadAnimation(c, R.anim.zoom_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setImageBitmap(new_image);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(anim_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Rebuilds the occupant list each time the drawer opens. The thread only posts to the UI
     * thread, so the adapter is built, updated and attached there.
     */
    private void updateUsers() {
        Thread thread = new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        usersAdapter = new MucUserAdapter(ActivityChatDetails.this, accuntsfull, friend.jid);
                        usersAdapter.update();
                        usersAdapter.notifyDataSetChanged();
                        rightNickList.setAdapter(usersAdapter);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Shows a dialog for changing the own nickname in a room. It returns without a dialog when the
     * room is not in the account's conference map or is not joined.
     */
    public void setNickDialog(final Activity a, final String account, final String group) {
        final MelodyService service = MelodyService.getInstance();

        if (!service.getConferencesHash(account).containsKey(group))
            return;

        final MultiUserChat muc = service.getConferencesHash(account).get(group);

        if (!muc.isJoined()) {
            return;
        }

        // Kept so a failed change can restore the nickname everywhere it was written.
        final String oldnick = muc.getNickname();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        LayoutInflater li = getLayoutInflater();
        final View layout = li.inflate(R.layout.set_change_nick, (ViewGroup) findViewById(R.id.set_affiliate_dialog));
        final EditText nickEdit = (EditText) layout.findViewById(R.id.jid);
        nickEdit.setText(oldnick);


        builder.setView(layout);

        Button buttonYES = (Button) layout.findViewById(R.id.positive_button);
        Button buttonN0 = (Button) layout.findViewById(R.id.close_button);

        final AlertDialog dialog = builder.create();
        // The dialog uses the layout's own buttons, so both handlers close it themselves with
        // cancel().
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        buttonYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                Thread thread = new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String nick = nickEdit.getText().toString();

                                // An empty or unchanged nickname is ignored. On success the new
                                // nick goes to myNick, the joined Conference, the room entry in
                                // Global.contactListenerroom and the stored "nick_<room>"
                                // preference.
                                if (nick.length() > 0 && !nick.equals(oldnick)) {
                                    try {
                                        muc.changeNickname(nick);
                                        myNick = nick;
                                        if (service.getJoinedConferences(account).containsKey(group)) {
                                            Conference c = (Conference) service.getJoinedConferences(account).get(group);
                                            c.setNick(nick);
                                        }

                                        Groupx room = Global.contactListenerroom.getContact(group);
                                        if (room != null)
                                            room.nick = nick;
                                        SharedPreferences prefs = getSharedPreferences(
                                                "com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                                        // The stored nick is rewritten only when some existing key
                                        // contains "nick_<room>", so a room that has no entry yet
                                        // gets none. Each matching key writes the same
                                        // "nick_<room>" key again.
                                        for (String key : prefs.getAll().keySet()) {
                                            if (key.contains("nick_" + group)) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("nick_" + group, nick);
                                                editor.apply();
                                            }
                                        }
                                    } catch (XMPPException err) {
                                        // The server refused the change, so every copy goes back
                                        // to the old nickname, the inverse of the success branch.
                                        myNick = oldnick;
                                        Groupx room = Global.contactListenerroom.getContact(group);
                                        if (room != null)
                                            room.nick = oldnick;
                                        if (service
                                                .getJoinedConferences(account).containsKey(group)) {
                                            Conference c = (Conference) service.getJoinedConferences(account).get(group);
                                            c.setNick(oldnick);
                                        }
                                        SharedPreferences prefs = getSharedPreferences(
                                                "com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                                        for (String key : prefs.getAll().keySet()) {
                                            if (key.contains("nick_" + group)) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("nick_" + group, oldnick);
                                                editor.apply();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                };
                thread.start();
            }
        });

        buttonN0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();

            }
        });
        dialog.show();
    }

    /**
     * Counts contacts with unread messages, not the messages. Example: unread counts 3, 0 and 2
     * give 2, appended to the "Chatz" string. If the list is null or changes during the loop, the
     * count reached so far is used.
     */
    public String getUnreadChatsLabel() {
        int count = 0;
        try {
            List<Contactx> contacts = Global.contactListenerx.mContactList;

            for (Contactx contact : contacts) {
                int unread = contact.cunt;
                if (unread > 0) {
                    count += 1;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return getString(R.string.Chatz) + count;
    }

    /**
     * Sums the unread messages over all contacts and wraps the total in brackets. Example: 3, 0
     * and 2 give "(5)". Errors are handled as in getUnreadChatsLabel.
     */
    public static String getUnreadTotal() {
        int count = 0;
        try {
            List<Contactx> contacts = Global.contactListenerx.mContactList;

            for (Contactx contact : contacts) {
                int unread = contact.cunt;

                if (unread > 0) {
                    count += unread;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return "(" + count + ")";
    }

    /**
     * Refreshes the start drawer for a room: the role label, the admin items, the header name and
     * picture, and the unread badge. It does nothing for one-to-one chats, where muc is null.
     */
    private void updateMenuLabel() {
        if (muc != null) {
            // The own occupant is looked up by the room address plus the current nickname.
            Occupant occupant = muc.getOccupant(muc.getRoom()
                    + "/" + muc.getNickname());
            SublimeMenu mynav = navigationView.getMenu();

            if (occupant != null) {
                // Known affiliations get a translated label; any other non-null value is shown as
                // it is.
                if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("owner"))
                    MyAdmin.setText(getString(R.string.owner));
                else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("admin"))
                    MyAdmin.setText(getString(R.string.admin));
                else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("none"))
                    MyAdmin.setText(getString(R.string.participant));
                else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("member"))
                    MyAdmin.setText(getString(R.string.member));
                else if (occupant.getAffiliation() != null)
                    MyAdmin.setText(occupant.getAffiliation());
                // Owners get every admin item, including the room picture item; admins get two
                // items and their separators. Items are only ever made visible here, never hidden
                // again.
                if (occupant.getAffiliation() != null) {
                    if (occupant.getAffiliation().contains("owner")) {

                        mynav.getMenuItem(R.id.text_with_badge_item_1).setVisible(true);
                        mynav.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        mynav.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);

                        mynav.getMenuItem(R.id.separator_item_91).setVisible(true);
                        mynav.getMenuItem(R.id.separator_item_92).setVisible(true);
                        mynav.getMenuItem(R.id.separator_item_93).setVisible(true);
                        mynav.getMenuItem(R.id.separator_item_25).setVisible(true);
                        mynav.getMenuItem(R.id.text_with_badge_item_15).setVisible(true);
                    } else if (occupant.getAffiliation().contains("admin")) {

                        mynav.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        mynav.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        mynav.getMenuItem(R.id.separator_item_92).setVisible(true);
                        mynav.getMenuItem(R.id.separator_item_93).setVisible(true);


                    }
                }

            }
            MyName.setText(muc.getNickname());
            String pathfile = Constants.PATH + "/" + friend.jid;
            File avatarFile = new File(pathfile);
            if (avatarFile.exists()) {
                Picasso.with(this).load(avatarFile).resize(100, 100).transform(new CircleTransform())
                        .into(Myphoto);
            }


            // The badge item's title is the red unread total and its hint is the chat count. Any
            // error while setting them is ignored.
            String unreadChatsLabel = getUnreadChatsLabel();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            SpannableString spanString = new SpannableString(getUnreadTotal());
            spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, getUnreadTotal().length(), 0);
            sb.append(spanString);

            try {
                mynav.getMenuItem(R.id.text_with_badge_item_11).setTitle(sb);
                mynav.getMenuItem(R.id.text_with_badge_item_11).setHint(unreadChatsLabel);

            } catch (Exception e) {

            }
        }
    }


    private void createSparkles() {
        Bitmap sparkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);
        float windowWidth = UIUtil.getWindowWidth(this);
        float windowHeight = UIUtil.getWindowHeight(this) - UIUtil.getStatusBarHeight(this);

        float unit = Util.convertDpToPixel(60, this);
        int unitX = (int) unit;
        int unitY = (int) unit;
        int maxSizeWidth = (int) (windowWidth / unitX);
        int maxSizeHeight = (int) (windowHeight / unitY);

        for (int w = 0; w <= maxSizeWidth; w++) {
            for (int h = 0; h <= maxSizeHeight; h++) {
                SpriteSheetDrawer mSpriteSheetDrawer = new SpriteSheetDrawer(sparkBitmap, sparkBitmap.getWidth() / 13, sparkBitmap.getHeight(), 13, 13).spriteLoop(true).frequency((int) (Math.random() * 3 + 1));
                DisplayObject mDisplayObject = new DisplayObject();
                mDisplayObject.with(mSpriteSheetDrawer).tween().transform(w * unitX, h * unitY).end();
                mSparkContainer.addChild(mDisplayObject);
            }
        }

    }

    public void rocketAnimation() {
        Log.e("dfdf", "");
    }

    /**
     * Reads the intent, resolves the contact, decides room or one-to-one, and wires every view.
     * The order matters: player, drawer and navigation views come first, then initToolbar, then
     * the drawer toggle that needs the toolbar, and last the list and input.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        service = MelodyService.getInstance();
        pref = getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        // The "jid" extra is read unconditionally, so getExtras() must not be null.
        jidChat = intent.getExtras().getString("jid");
        // A Contact passed as an extra takes priority over the one held by Global.contactListener.
        if (intent.getExtras().getSerializable(KEY_FRIEND) != null) {
            friend = (Contact) intent.getExtras().getSerializable(KEY_FRIEND);

        } else {
            friend = Global.contactListener.getContact(jidChat);
        }
        // Unknown jid: a placeholder contact with the jid as its name, status 6 and user type is
        // registered and then looked up again, so friend is never null afterwards.
        if (friend == null) {
            Contact contact = new Contact();
            contact.jid = jidChat;
            contact.name = jidChat;
            contact.status = 6;
            contact.type = Contact.Type.user;
            Global.contactListener.addContact(contact);
            friend = Global.contactListener.getContact(jidChat);
        }
        setContentView(R.layout.activity_chat_detailsz);

        fromupload = (CustomTextView) findViewById(R.id.fromupload);


        mFPSTextureView = (FPSTextureView) findViewById(R.id.animation_texture_view);
        // The spark container is attached even though it starts empty.
        mFPSTextureView.addChild(mSparkContainer);

        player_layout = (LinearLayout) findViewById(R.id.player_layout);


        play_audio = (ImageView) findViewById(R.id.play_audio);
        cancel_audio = (ImageView) findViewById(R.id.cancel_audio);
        media_seekbar = (SeekBar) findViewById(R.id.media_seekbar);
        run_time = (TextView) findViewById(R.id.run_time);
        total_time = (TextView) findViewById(R.id.total_time);

        // A new player is made for every instance and replaces the static one.
        player = new MediaPlayer();
        player.setOnCompletionListener(onCompletion);
        player.setOnErrorListener(onError);
        media_seekbar.setOnSeekBarChangeListener(seekBarChanged);

        play_audio.setOnClickListener(onButtonClick);
        cancel_audio.setOnClickListener(onButtonClick);

        imgsend = (ImageView) findViewById(R.id.imsgsend);
        rightNickList = (ListView) this.findViewById(R.id.right_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A transparent scrim keeps the chat fully visible behind an open drawer.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        navigationView = (SublimeNavigationView) findViewById(R.id.nav_viewz);

        if (friend.jid.contains("conference") && StringUtils.parseResource(friend.jid) == "") {
            isMuc = true;

            // The room object comes from the service's conference map for the current account and
            // can be missing.
            muc = service.getConferencesHash(accuntsfull).get(friend.jid);
            if (muc != null) {
                myNick = muc.getNickname();
            }

            // Tapping an occupant who is present opens a private chat with that occupant's full
            // address and closes the room. FromChat lets Back return to the room, and any error
            // from a row is ignored.
            rightNickList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View v, int p, long id) {
                    try {
                        UserRoomItem user = (UserRoomItem) av.getItemAtPosition(p);
                        if (user.isEntry()) {
                            FromChat = true;
                            Intent intent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                            intent.putExtra("jid", user.getJid());
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception ignore) {

                    }
                }
            });
            // A long press on an occupant opens userMenu with the room and the occupant's nick,
            // taken from the resource part of the address.
            rightNickList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> av, View v, int p, long id) {

                    UserRoomItem user = (UserRoomItem) av.getItemAtPosition(p);
                    if (user.isEntry()) {
                        userMenu(friend.jid,
                                StringUtils.parseResource(user.getJid()));
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // One-to-one chats have no drawers: both are hidden and the layout is locked closed.
            isMuc = false;
            rightNickList.setVisibility(View.GONE);
            navigationView.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        MyName = (TextView) navigationView.getHeaderView().findViewById(R.id.myname);
        MyAdmin = (TextView) navigationView.getHeaderView().findViewById(R.id.myadmin);
        MyNameEdit = (ImageView) navigationView.getHeaderView().findViewById(R.id.myname_edit);
        Myphoto = (ImageView) navigationView.getHeaderView().findViewById(R.id.userxnav);


        // Handles the room drawer items. Handled items close the start drawer afterwards; unknown
        // ids return false and leave it open.
        navigationView.setNavigationMenuEventListener(new OnNavigationMenuEventListener() {
            @Override
            public boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem itemSelected) {

                switch (itemSelected.getItemId()) {
                    case R.id.imgnew:
                        // Each button is set twice on the builder, and the later call with a
                        // listener replaces the first. Restore stores "@", which
                        // applyChatBackground reads as the plain color.
                        AlertDialog backgroundDialog = new AlertDialog.Builder(ActivityChatDetails.this)
                                .setIcon(R.drawable.ic_edited)
                                .setTitle(getString(R.string.Changehechatbackground))
                                .setPositiveButton(getString(R.string.Pictures), null)
                                .setNegativeButton(getString(R.string.Restoreold), null)
                                .setPositiveButton(getString(R.string.Pictures), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whatButton) {

                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        startActivityForResult(Intent.createChooser(intent, null), IMGCHAT);
                                    }
                                }).setNegativeButton(getString(R.string.Restoreold), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whatButton) {
                                        service.setPreference("imgchatx", "@");
                                        applyChatBackground();
                                    }
                                }).show();

                        break;
                    // Lists chats with unread messages and opens the chosen one in a new instance,
                    // closing this one. A room opens only if it is joined; a private chat also
                    // gets the account extra.
                    case R.id.text_with_badge_item_11:
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ActivityChatDetails.this);
                        builder.setTitle(getString(R.string.Unreadmessages));
                        final CuntAdapter adapter = new CuntAdapter(ActivityChatDetails.this);

                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int position) {
                                String jid = ((ChatsItem) adapter.getItem(position)).getJid();
                                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                    if (!service.getJoinedConferences(accuntsfull).containsKey(jid)) {
                                        MyDynamicToast.errorMessage(activity, getString(R.string.Imnotconnectedtotheroom));
                                    } else {
                                        // A joined room opens in a fresh instance too, which takes
                                        // its own room, nick and contact.
                                        Intent intent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                                        intent.putExtra("jid", jid);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    Intent intent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                                    intent.putExtra("account", accuntsfull);
                                    intent.putExtra("jid", jid);
                                    startActivity(intent);
                                    ActivityChatDetails.this.finish();
                                }
                            }
                        });
                        android.support.v7.app.AlertDialog unreadDialog = builder.create();


                        unreadDialog.show();
                        break;
                    case R.id.text_with_badge_item_15:
                        Intent intentroom = new Intent(Intent.ACTION_GET_CONTENT);
                        intentroom.setType("image/*");
                        startActivityForResult(Intent.createChooser(intentroom, null), ROOMCHANGE);
                        break;
                    case R.id.text_with_badge_item_1:
                        Intent intent = new Intent(ActivityChatDetails.this, DataFormActivity.class);
                        intent.putExtra("account", accuntsfull);
                        intent.putExtra("group", friend.jid);
                        intent.putExtra("muc", true);
                        startActivity(intent);

                        break;
                    case R.id.text_with_badge_item_2:
                        Intent aff = new Intent(ActivityChatDetails.this, Owner.class);
                        aff.putExtra("account", accuntsfull);
                        aff.putExtra("group", friend.jid);
                        startActivity(aff);
                        break;
                    case R.id.text_with_badge_item_3:
                        Intent subject = new Intent(ActivityChatDetails.this, SubjectActivity.class);
                        subject.putExtra("account", accuntsfull);
                        subject.putExtra("jid", friend.jid);
                        startActivity(subject);
                        break;
                    case R.id.text_with_badge_item_4:
                        RoomDialogSeting.inviteDialog(ActivityChatDetails.this, accuntsfull,
                                friend.jid);
                        break;

                    // Empties the in-memory messages and reopens the chat. The new instance finds
                    // the list empty in onResume and reloads the last ten stored messages.
                    case R.id.text_with_badge_item_513:

                        service.setMessageListNew(accuntsfull, friend.jid, new ArrayList<ChatsDetails>());

                        Intent inte = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                        inte.putExtra("jid", StringUtils.parseBareAddress(friend.jid));
                        startActivity(inte);
                        finish();
                        break;

                    case R.id.text_with_badge_item_51:


                        new ChatsNewx.Export(ActivityChatDetails.this, friend.jid, snackbarCoordinatorLayout).execute();

                        break;
                    // Closes the screen first, then leaves the room on the server.
                    case R.id.text_with_badge_item_6:
                        finish();
                        service.leaveRoom(accuntsfull, friend.jid);
                        break;


                    default:
                        return false;
                }

                if (mDrawerLayout.isDrawerOpen(Gravity.START))
                    mDrawerLayout.closeDrawer(Gravity.START);

                return true;
            }
        });


        // Set before initToolbar and the drawer toggle, and before any listener built above can
        // run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activity = this;
        // Must come before the drawer toggle, which takes the toolbar that initToolbar assigns.
        initToolbar();
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,  /* nav drawer icon to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description */
                R.string.app_name  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                // Opening either drawer hides the scroll button and refreshes the occupants and
                // the start-drawer labels. If both drawers end up open, the end one is closed.
                super.onDrawerOpened(drawerView);

                if (!fab.isHidden()) {
                    fab.hideFloatingActionButton();
                }

                updateUsers();
                updateMenuLabel();


                if (mDrawerLayout.isDrawerOpen(Gravity.START)
                        && mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
            }
        };
        // The toggle, and with it the hamburger icon, is attached only in rooms; one-to-one
        // drawers stay locked.
        if (isMuc) {
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }
        listview = (ListView) findViewById(R.id.listview);
        // The adapter's first update uses jidChat, while later refreshes use friend.jid. The list
        // then scrolls to the last row.
        items = service.getMessageListNew(accuntsfull, friend.jid);
        adapter = new ChatDetailsListAdapter(this, friend);
        adapter.update(jidChat);
        listview.setAdapter(adapter);
        listview.setSelectionFromTop(adapter.getCount(), 0);
        listview.requestFocus();
        listview.setOnScrollListener(this);
        registerForContextMenu(listview);
        iniComponen();
        Tools.systemBarLolipop(this);
        Global.eventListener.addObserver(this, 1500);
    }

    private Toolbar toolbar;

    /**
     * Builds the floating button, the action bar and its custom title, status and picture views.
     * It reads isMuc and friend, so onCreate calls it after setting both.
     */
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The floating button scrolls to the newest message and hides itself until onScroll shows
        // it again.
        fab = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.ic_action_end))
                .withMargins(0, 0, 20, 75)
                .create();
        fab.setFloatingActionButtonColor(getResources().getColor(R.color.blue3));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listview.setSelectionFromTop(adapter.getCount(), 0);
                fab.hideFloatingActionButton();
            }
        });

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        ImageView conversation_contact_photo = (ImageView) findViewById(R.id.conversation_contact_photo);
        TextView actionBartitle1 = (TextView) findViewById(R.id.action_bar_title_1);
        tollbarstatus = (believe.cht.fadeintextview.TextView) findViewById(R.id.action_bar_title_2);
        ImageView conversationBack = (ImageView) findViewById(R.id.cdonversation_back);
        // A room shows the local part of its address; a one-to-one chat shows the contact's
        // nickname.
        if (isMuc) {
            actionBartitle1.setText(StringUtils.parseName(jidChat));
        } else {
            actionBartitle1.setText(MeloDyTalkApp.GetNickName(friend, jidChat));
        }
        // Picture files are named after the jid with "/" replaced by "%", so a full address with a
        // resource maps to one flat file name.
        String pathfile = Constants.PATH + "/" + friend.jid.replace("/", "%");
        File avatarFile = new File(pathfile);
        if (avatarFile.exists()) {
            // isFinishing guards each Picasso load so no image is requested for a closing screen.
            // A room address on the conference domain with no resource falls back to the group
            // picture, and anything else to the contact picture.
            if (!isFinishing())
                Picasso.with(this).load(avatarFile).resize(100, 100).transform(new CircleTransform())
                        .into(conversation_contact_photo);
        } else if (friend.jid.contains("@conference.chat.example") && StringUtils.parseResource(friend.jid).length() < 1) {
            if (!isFinishing())
                Picasso.with(this).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform())
                        .into(conversation_contact_photo);
        } else {
            if (!isFinishing())
                Picasso.with(this).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform())
                        .into(conversation_contact_photo);
        }
        // Rooms hide the presence line and the back arrow; the header click below still closes the
        // screen.
        if (isMuc) {
            tollbarstatus.setVisibility(View.GONE);
            conversationBack.setVisibility(View.GONE);
        }
        LinearLayout header = (LinearLayout) findViewById(R.id.conversation_image);
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Refreshes the adapter from the service's list. It posts through service.runOnUiThread so it
     * can be called from any thread. It jumps to the end only when the list has at most one row,
     * so a reader scrolled up is not moved.
     */
    public void bindView() {
        service.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    adapter.update(friend.jid);
                    adapter.notifyDataSetChanged();

                    if (listview.getCount() <= 1) {
                        listview.setSelectionFromTop(adapter.getCount(), 0);
                        listview.setSelection(listview.getCount());
                    }

                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                } catch (IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void iniComponen() {
        snackbarCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.snackbarCoordinatorLayout);
        rootView = (ViewGroup) findViewById(R.id.rootviow);

        emojiButton = (ImageView) findViewById(R.id.smileImage);
        // The multiply filter tints the smile icon grey; the send button gets a blue tint the same
        // way.
        emojiButton.setColorFilter(new PorterDuffColorFilter(0xffa8a8a8, PorterDuff.Mode.MULTIPLY));
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                emojiPopup.toggle();
            }
        });

        btn_send = (AnimButton) findViewById(R.id.SendButton);
        btn_send.setColorFilter(new PorterDuffColorFilter(0xff62b0eb, PorterDuff.Mode.MULTIPLY));
        LinearLayout inputPane = (LinearLayout) findViewById(R.id.InpugrtPaneggl);

        et_content = (EmojiEditText) findViewById(R.id.messageInput);
        et_content.setBackgroundDrawable(null);
        et_content.setTextColor(Color.BLACK);
        et_content.setHintTextColor(0xffb2b2b2);
        et_content.setMaxLines(5);
        // Needs rootView and et_content, both assigned above.
        setUpEmojiPopup();
        et_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the input closes the emoji panel so the soft keyboard can take its
                // place.
                emojiPopup.dismiss();
            }
        });

        ViewCompat.setTransitionName(inputPane, KEY_FRIEND);
        ViewCompat.setTransitionName(toolbar, KEY_FRIENDZ);


        btn_send.setEnabled(true);
        // The click sends text. A press on an empty input is handled by the touch listener below
        // as a recording instead.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (et_content.getText().length() > 0) {
                    String txt = et_content.getText().toString();
                    // Each replaceAll swaps one of a fixed set of single characters for a text
                    // code, in the listed order. The first argument is a regular expression and
                    // the second a replacement in which "$" and "\" would be special; none of the
                    // current pairs use them.
                    txt = txt.replaceAll("\u111a", "[:-}")
                            .replaceAll("\u222a", ":-)")
                            .replaceAll("\u333a", "*SCRATCH*")
                            .replaceAll("\u444a", ":-(")
                            .replaceAll("\u555a", ";-)")
                            .replaceAll("\u666a", ":-P")
                            .replaceAll("\u777a", "8-)")
                            .replaceAll("\u888a", ":-D")
                            .replaceAll("\u999a", ":-[")
                            .replaceAll("\u119a", "O:-)")
                            .replaceAll("\u118a", "=-O")
                            .replaceAll("\u111b", ":-*")
                            .replaceAll("\u112b", "8-(")
                            .replaceAll("\u113b", "X-.")
                            .replaceAll("\u114b", ">:O")
                            .replaceAll("\u564b", ":-|")
                            .replaceAll("\u117b", "*jokingly*")
                            .replaceAll("\u118b", "]:->")
                            .replaceAll("\u119b", "*KISSED*")
                            .replaceAll("\u110b", "*ROFL*")
                            .replaceAll("\u411b", "8-|")
                            .replaceAll("\u413b", ":help:")
                            .replaceAll("\u414b", "*wassup*")
                            .replaceAll("\u415b", ":STOP:")
                            .replaceAll("\u416b", "*KISSING*")
                            .replaceAll("\u417b", "@}->--")
                            .replaceAll("\u418b", ":FIGA:")
                            .replaceAll("\u419b", ":BEER:")
                            .replaceAll("\u420b", ":IN LOVE:")
                            .replaceAll("\u512b", ":JOKINGLY:")
                            .replaceAll("\u513b", "=:OO")
                            .replaceAll("\u514b", ":HI:")
                            .replaceAll("\u515b", "*BYE*")
                            .replaceAll("\u516b", "*YES*")
                            .replaceAll("\u517b", ":reads:")
                            .replaceAll("\u518b", ":WALL:")
                            .replaceAll("\u519b", "*WRITE*")
                            .replaceAll("\u520b", ":dntknw:")
                            .replaceAll("\u612b", ":-#")
                            .replaceAll("\u613b", "*OK*")
                            .replaceAll("\u614b", "*SORRY*")
                            .replaceAll("\u615b", ":lol:")
                            .replaceAll("\u616b", "*PARDON*")
                            .replaceAll("\u6171", "*NO*")
                            .replaceAll("\u618b", ":crazy:")
                            .replaceAll("\u619b", ":BRAVO:");
                    if (isMuc) {
                        try {
                            // Room messages are sent directly. AddPontic runs only when
                            // sendMessage returns normally; a failed send keeps the text.
                            muc.sendMessage(txt, prefs, friend, myNick);

                            AddPontic();
                        } catch (Exception e) {
                            MyDynamicToast.errorMessage(activity, getString(R.string.Noconnectioncurrentlyavailable));
                            return;
                        }
                    } else {
                        // Text containing any of these three markers is dropped: the input is
                        // cleared and nothing is sent.
                        if (txt.contains("nkatsaddnew") || txt.contains("settmyz") || txt.contains("nkatsaddhdya")) {
                            et_content.setText("");
                            return;
                        }
                        // The message id is the current time in milliseconds, and the message is
                        // built as outgoing text with Reciv.send before going to
                        // service.sendMessageNew.
                        String messageId = System.currentTimeMillis() + "";
                        String dto = Tools.GetTime();
                        ChatsDetails chat = new ChatsDetails(messageId, dto, friend, txt, true, "msg", ChatsDetails.Reciv.send, false, false, null, null, null, 0);
                        service.sendMessageNew(chat);
                    }
                    // Clearing the input also triggers contentWatcher, which restores record mode
                    // and sends the active state.
                    et_content.setText("");
                    listview.setSelectionFromTop(adapter.getCount(), 0);
                }
            }
        });
        recordPanel = findViewById(R.id.record_panel);
        recordTimeText = (TextView) findViewById(R.id.recording_time_text);
        recording_img = (ImageView) findViewById(R.id.recording_img);
        slideToCancelTextView = (TextView) findViewById(R.id.slideToCancelTextView);
        slideText = findViewById(R.id.slideText);

        // hold to record a voice message, slide left to cancel
        btn_send.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Animation _out = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomout);

                // A press starts recording only while IsRecod is true, which means the input is
                // empty. It plays a short sound and hides the input and emoji button so the record
                // panel can take their place.
                if (event.getAction() == MotionEvent.ACTION_DOWN && IsRecod) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.sound_out);
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                    et_content.setVisibility(View.GONE);
                    emojiButton.setVisibility(View.GONE);
                    Animation _in = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomin);
                    btn_send.startAnimation(_in);
                    Animation slideInTop = AnimationUtils.loadAnimation(
                            ActivityChatDetails.this, R.anim.in_top5);
                    // The "slide to cancel" label is reset to a 30-pixel margin and full alpha,
                    // with no drag in progress.
                    FrameLayout.LayoutParams slideTextParams = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    slideTextParams.leftMargin = dp(30);
                    slideText.setLayoutParams(slideTextParams);
                    ViewProxy.setAlpha(slideText, 1);
                    startedDraggingX = -1;
                    File audioDir = new File(
                            Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/");
                    if (!audioDir.exists()) {
                        audioDir.mkdirs();
                    }
                    Date now = new Date();
                    String fileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now);
                    recordingName = System.currentTimeMillis() + "";
                    // A recorder left over from an earlier gesture is released before a new one is
                    // made.
                    if (recorder != null) {
                        recorder.release();
                    }
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    // The file name is the current time in milliseconds. recordingName keeps it so the
                    // send, cancel and too-short paths all address the same file.
                    recorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp");
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                    // A failed prepare or start is only logged; the panel and timer still start,
                    // and the later stop call throws and is caught there.
                    try {
                        recorder.prepare();
                        recorder.start();

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    IsRecodCansel = true;
                    startrecord();


                    // Stops the parent from taking over the gesture, so sliding left keeps
                    // reaching this listener.
                    btn_send.getParent().requestDisallowInterceptTouchEvent(true);

                    recordPanel.setVisibility(View.VISIBLE);
                    recordTimeText.startAnimation(slideInTop);
                    recording_img.startAnimation(slideInTop);
                    slideToCancelTextView.startAnimation(slideInTop);
                    IsRecod = true;
                    AlphaAnimation anim = new AlphaAnimation(0.2f, 1f);
                    anim.setDuration(500);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setFillAfter(true);
                    recording_img.startAnimation(anim);
                    // Sends the play chat state, which updateChatState on the other side shows as
                    // voice recording.
                    if (!isMuc) {
                        service.setChatState(accuntsfull, jidChat, ChatState.play);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && IsRecod && IsRecodCansel
                        || event.getAction() == MotionEvent.ACTION_CANCEL && IsRecod && IsRecodCansel) {
                    btn_send.startAnimation(_out);
                    startedDraggingX = -1;
                    MediaPlayer soundAttention = MediaPlayer.create(getBaseContext(), R.raw.message);
                    soundAttention.setOnCompletionListener(MediaPlayer::release);
                    soundAttention.start();
                    // sendRecordedAudio must run before stoprecord. It treats a "00:00" label as a
                    // recording under one second, and stoprecord resets that label. Example:
                    // released after 0.7 s, the timer has not ticked, the label still reads
                    // "00:00", and the file is deleted with a hint toast.
                    sendRecordedAudio(recordingName);
                    stoprecord();
                    recordPanel.setVisibility(View.GONE);
                    et_content.setVisibility(View.VISIBLE);
                    emojiButton.setVisibility(View.VISIBLE);
                    if (!isMuc) {
                        service.setChatState(accuntsfull, jidChat, ChatState.active);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && IsRecod) {
                    float x = event.getX();

                    // x is relative to the button, so dragging left makes it negative. With
                    // distCanMove at 80, x below -80 cancels the recording.
                    if (x < -distCanMove) {
                        btn_send.startAnimation(_out);
                        emojiButton.setVisibility(View.VISIBLE);
                        try {
                            if (recorder != null) {
                                try {
                                    recorder.stop();
                                    recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                                    recorder.release(); // Now the object cannot be reused
                                    recorder = null;
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The label is reset before stoprecord, so stoprecord returns early
                            // and does not vibrate on a cancel.
                            recordTimeText.setText("00:00");
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp").delete();
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp").delete();
                        }
                        stoprecord();
                        // IsRecod stays true, so the input still counts as empty, but the
                        // following release no longer sends.
                        IsRecodCansel = false;

                        recordPanel.setVisibility(View.GONE);
                        et_content.setVisibility(View.VISIBLE);
                        if (!isMuc) {
                            service.setChatState(accuntsfull, jidChat, ChatState.active);
                        }
                        return true;
                    }

                    // Converts the touch position to the parent's coordinates so it can be
                    // compared with the label's position.
                    x = x + ViewProxy.getX(btn_send);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    // A leftward drag gives a negative distance that moves the label left and
                    // fades it. Example: drag -40 with distCanMove 80 gives margin 30 - 40 = -10
                    // and alpha 1 + (-40 / 80) = 0.5.
                    if (startedDraggingX != -1) {
                        float dragDistance = (x - startedDraggingX);
                        params.leftMargin = dp(30) + (int) dragDistance;
                        slideText.setLayoutParams(params);
                        float alpha = 1.0f + dragDistance / distCanMove;
                        if (alpha > 1) {
                            alpha = 1;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        ViewProxy.setAlpha(slideText, alpha);
                    }
                    // The drag counts only once the finger reaches within 30 pixels of the label's
                    // right edge. distCanMove then becomes half the free width of the panel, kept
                    // in (0, 80]. Example: panel 400, label 150 gives (400 - 150 - 48) / 2 = 101,
                    // clamped to 80.
                    if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                        if (startedDraggingX == -1) {
                            startedDraggingX = x;
                            distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                            if (distCanMove <= 0) {
                                distCanMove = dp(80);
                            } else if (distCanMove > dp(80)) {
                                distCanMove = dp(80);
                            }
                        }
                    }
                    // Dragging back to the right past 50 pixels pins the label there and clears
                    // the drag reference, so the next approach starts a new drag.
                    if (params.leftMargin > dp(50)) {
                        params.leftMargin = dp(50);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;
                    }
                }
                view.onTouchEvent(event);
                return true;
            }
        });


        // Added last so afterTextChanged always finds btn_send, imgsend and the service assigned.
        et_content.addTextChangedListener(contentWatcher); // to detect whether there is a text in edittext
        hideKeyboard();
    }

    @SuppressLint("WrongConstant")
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                0);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        ActivityChatDetails.menu = menu;
        createOptionMenu();


        return true;
    }

    /**
     * Rebuilds the whole menu from scratch: the selection menu in multi mode, the room menu in
     * rooms, otherwise the chat menu with a block item whose title follows the current block
     * state.
     */
    private void createOptionMenu() {
        if (menu != null) {
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            if (viewMode == ViewMode.multi) {

                inflater.inflate(R.menu.select_messages, menu);
                super.onCreateOptionsMenu(menu);

            } else {
                if (isMuc) {
                    try {
                        inflater.inflate(R.menu.muc_chat, menu);
                        Occupant occupant = muc.getOccupant(muc
                                .getRoom()
                                + "/"
                                + muc.getNickname());

                        String affiliation = occupant.getAffiliation();
                    } catch (Exception e) {
                    }
                } else {
                    inflater.inflate(R.menu.chat, menu);
                    // Room addresses have no block item; other contacts are checked by the local
                    // part of jidChat.
                    if (jidChat.contains("@conference.chat.example")) {
                        menu.findItem(R.id.block).setVisible(false);
                    } else if (getblockjid(StringUtils.parseName(jidChat))) {
                        menu.findItem(R.id.block).setTitle(R.string.unblockz);
                    } else {
                        menu.findItem(R.id.block).setTitle(R.string.blockz);
                    }
                }
                super.onCreateOptionsMenu(menu);
            }
        }
    }

    /**
     * A jid counts as blocked when any stored entry contains the argument as a substring. Example:
     * a stored entry "abc" makes both "abc" and "ab" count as blocked.
     */
    public static boolean getblockjid(String jid) {
        List<Block> contactsx = Global.contactListenerblock.mContactList;
        for (int x = 0; x < contactsx.size(); x++) {
            if ((contactsx.get(x).jid).
                    contains(jid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same substring test over the room block list, which holds occupant nicks.
     */
    public static boolean getblockroom(String jid) {
        List<BlockRoom> contactsx = Global.contactListenerblockroom.mContactList;
        for (int x = 0; x < contactsx.size(); x++) {
            if ((contactsx.get(x).jid).
                    contains(jid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the menu, then puts the selected count into an animated text view as the action
     * view of the count item. When nothing is selected any more, it leaves selection mode and
     * refreshes the list. Errors while building the count view are ignored.
     */
    private void updateSelectedCountMenu(String jid) {
        createOptionMenu();
        if (menu != null) {
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                TextView iv = (TextView) inflater.inflate(R.layout.iv_refresh, null);

                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                menu.findItem(R.id.cuonts).setActionView(iv);
                iv.setText(countSelectedMessages(jid) + "");
            } catch (Exception e) {

            }
        }
        if ((countSelectedMessages(jid)) < 1) {
            clearSelection(jid);
            service.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Joins the selected messages, one per line, as "[date] name: body", taking the name from the
     * message's contact. Null entries are skipped, and with nothing selected the result is empty.
     */
    public String selectedMessagesText() {
        String messagesCopy = "";
        List<ChatsDetails> items = service.getMessageListNew(accuntsfull, friend.jid);
        for (ChatsDetails message : items) {
            if (message != null) {
                if (message.isSelected()) {
                    String body = message.getContent();
                    String date = message.getDate();
                    String friendName = message.getFriend().name;
                    String msg = "[" + date + "] " + friendName + ": " + body;
                    messagesCopy += msg + "\n";
                }
            }
        }
        return messagesCopy;
    }

    /**
     * Static so other code can ask for the count by jid. It reads the service's list through the
     * static service field.
     */
    public static int countSelectedMessages(String jid) {
        List<ChatsDetails> items = service.getMessageListNew(accuntsfull, jid);
        int count = 0;
        for (ChatsDetails message : items) {
            if (message != null) {
                if (message.isSelected()) {
                    count += 1;

                }
            }
        }
        return count;
    }

    /**
     * Sets single mode before rebuilding the menu, so createOptionMenu inflates the normal menu,
     * then deselects every selected message and redraws the list.
     */
    public void clearSelection(String jid) {
        viewMode = ViewMode.single;
        List<ChatsDetails> items = service.getMessageListNew(accuntsfull, jid);
        for (ChatsDetails message : items) {
            if (message != null) {
                if (message.isSelected()) {

                    message.select(false);

                }
            }
        }
        createOptionMenu();

        try {
            adapter.notifyDataSetChanged();
        } catch (ConcurrentModificationException | NullPointerException |
                IllegalStateException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the same text as selectedMessagesText and puts it on the clipboard: the older text
     * clipboard before Honeycomb, ClipData from then on.
     */
    public void copySelectedMessages() {
        String messagesCopy = "";
        List<ChatsDetails> items = service.getMessageListNew(accuntsfull, friend.jid);
        for (ChatsDetails message : items) {
            if (message != null) {
                if (message.isSelected()) {
                    String body = message.getContent();
                    String date = message.getDate();
                    String friendName = message.getFriend().name;
                    String msgCopy = "[" + date + "] " + friendName + ": " + body;

                    messagesCopy += msgCopy + "\n";
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) activity
                    .getSystemService(Activity.CLIPBOARD_SERVICE);

            clipboard.setText(messagesCopy);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                    .getSystemService(Activity.CLIPBOARD_SERVICE);

            ClipData clip = ClipData
                    .newPlainText("Your OTP", messagesCopy);

            clipboard.setPrimaryClip(clip);
        }
        MyDynamicToast.warningMessage(activity, getString(R.string.Textcopied));
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else {
            if (viewMode == ViewMode.multi) {
                clearSelection(friend.jid);
            } else if (FromChat) {
                FromChat = false;

                Intent i = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                i.putExtra("jid", StringUtils.parseBareAddress(friend.jid));
                startActivity(i);
                finish();
            } else if (tochat) {
                // The default back behaviour runs first, then the main screen is started with
                // CLEAR_TOP, dropping any screens above it.
                super.onBackPressed();
                Intent i = new Intent(ActivityChatDetails.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.imgnew:
                AlertDialog backgroundDialog = new AlertDialog.Builder(ActivityChatDetails.this)
                        .setIcon(R.drawable.ic_edited)
                        .setTitle(getString(R.string.Changehechatbackground))
                        .setPositiveButton(getString(R.string.Pictures), null)
                        .setNegativeButton(getString(R.string.Restoreold), null)
                        .setPositiveButton(getString(R.string.Pictures), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whatButton) {

                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, null), IMGCHAT);
                            }
                        }).setNegativeButton(getString(R.string.Restoreold), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whatButton) {
                                service.setPreference("imgchatx", "@");
                                applyChatBackground();
                            }
                        }).show();

                break;
            // Empties the in-memory list and lets the adapter reload the stored history with force
            // on, then refreshes.
            case R.id.history:
                try {
                    service.setMessageListNew(accuntsfull, friend.jid, new ArrayList<ChatsDetails>());
                    adapter.loadStory(activity, friend, true);

                    try {
                        bindView();

                    } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.copy:
                copySelectedMessages();
                clearSelection(friend.jid);
                break;
            // Clears the messages from memory and deletes the stored rows for this jid from the
            // provider, then attaches a fresh adapter.
            case R.id.delete_history:
                service.setMessageListNew(accuntsfull, friend.jid, new ArrayList<ChatsDetails>());
                getContentResolver().delete(MelodyProvider.CONTENT_URI, "jid = ?", new String[]{friend.jid});
                adapter = new ChatDetailsListAdapter(ActivityChatDetails.this, friend);
                listview.setAdapter(adapter);
                try {
                    adapter.notifyDataSetChanged();
                } catch (ConcurrentModificationException | NullPointerException | IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.export_history:
                new ChatsNewx.Export(this, friend.jid, snackbarCoordinatorLayout).execute();
                break;
            // In a room, a presence that is not available shows a warning instead of the profile.
            // Any error, such as a missing connection, opens the add-contact dialog instead.
            case R.id.info:
                try {
                    Presence presence = service.getPresence(accuntsfull, friend.jid);
                    if (friend.jid.contains("conference")) {
                        if (getPresence(presence) == "2") {
                            MyDynamicToast.warningMessage(activity, getString(R.string.Thepersonisnotcurrentlyintheroom));
                        } else {
                            Intent page = new Intent(this, PageProfailShow.class);
                            page.putExtra("jid", friend.jid);
                            startActivity(page);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {
                        Intent page = new Intent(this, PageProfailShow.class);
                        page.putExtra("jid", friend.jid);
                        startActivity(page);
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
                    }
                } catch (Exception e) {
                    Member.addDialog(this, null);
                }
                break;
            case R.id.finish:
                createOptionMenu();
                // Shares the selected messages as plain text through the send screen, marked with
                // "toll" and the current account.
                Intent i = new Intent(this, SendToActivity.class);
                i.putExtra("jid", friend.jid);
                i.putExtra("account", accuntsfull);
                i.putExtra("toll", true);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, selectedMessagesText());
                clearSelection(friend.jid);
                startActivity(i);
                // falls through to toggle the side drawer
            case R.id.sidebar:
                // Toggles the end drawer after closing the start one. Closing it also detaches the
                // occupant adapter, which updateUsers rebuilds on the next open.
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                try {
                    if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                        mDrawerLayout.openDrawer(Gravity.END);
                        if (!fab.isHidden()) {
                            fab.hideFloatingActionButton();

                        }

                    } else {
                        mDrawerLayout.closeDrawer(Gravity.END);
                        rightNickList.setAdapter(null);
                    }
                } catch (IllegalArgumentException e) {
                }
                break;

            // Toggles blocking by the local part of jidChat. Blocking adds it to the in-memory
            // list and stores "jid_<name>" in the block preferences; unblocking removes both. The
            // menu is rebuilt so the title flips.
            case R.id.block:
                if (Global.contactListenerblock.getContact(StringUtils.parseName(jidChat)) == null) {
                    Block block = new Block();
                    block.jid = StringUtils.parseName(jidChat);
                    Global.contactListenerblock.addContact(block);
                    SharedPreferences prefs = this.getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = prefs.edit();

                    prefEditor.putString("jid_" + StringUtils.parseName(jidChat), StringUtils.parseName(jidChat));
                    prefEditor.apply();
                } else {
                    SharedPreferences.Editor prefEditor = pref.edit();
                    prefEditor.remove("jid_" + StringUtils.parseName(jidChat));
                    prefEditor.apply();
                    Block block = Global.contactListenerblock.getContact(StringUtils.parseName(jidChat));
                    Global.contactListenerblock.removeContact(block);
                }
                createOptionMenu();
                break;
            case R.id.add:

                Member.addDialog(this, null);
                break;

            // Confirming needs at least 1500 credit, read from MsgListener.Nkat as an integer.
            // Example: 1499 shows the low-credit dialog, which starts the service activity class
            // for result 11. 1500 or more calls UploadRoomsad.
            case R.id.boost:
                AlertDialog upl = new AlertDialog.Builder(ActivityChatDetails.this)
                        .setIcon(R.drawable.ic_boost_colored)
                        .setTitle(getString(R.string.Raisechatroom))
                        .setMessage(R.string.Pictureszxc)
                        .setPositiveButton(getString(R.string.Confirmupload), null)
                        .setNegativeButton(getString(R.string.cancel_a), null)
                        .setPositiveButton(getString(R.string.Confirmupload), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whatButton) {
                                int selected = Integer.valueOf(MsgListener.Nkat);
                                if (selected >= 1500) {
                                    UploadRoomsad();
                                } else {
                                    AlertDialog bb = new AlertDialog.Builder(ActivityChatDetails.this)
                                            .setIcon(R.drawable.ic_send_cancel_dnd)
                                            .setTitle(getString(R.string.Lowcredit))
                                            .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                                            .setPositiveButton(getString(R.string.Buypoints), null)
                                            .setNegativeButton(getString(R.string.cancel_a), null)
                                            .setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int rewardID) {
                                                    startActivityForResult(new Intent(ActivityChatDetails.this, service.class), 11);
                                                }
                                            }).setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int rewardID) {

                                                }
                                            }).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whatButton) {


                            }
                        }).show();
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    /**
     * Returns "1" only for an available presence. Errors, other types and a missing presence all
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
     * Turns a presence into a status string. An available presence is labelled by its mode, with
     * the online label for no mode; an error type gives no information, and a missing presence or
     * any other type gives offline.
     */
    private String getPresencez(Presence presence) {
        if (presence != null) {
            Presence.Type type = presence.getType();
            if (type == Presence.Type.available) {
                Presence.Mode mode = presence.getMode();
                if (mode == Presence.Mode.away) {
                    return getString(R.string.away);
                } else if (mode == Presence.Mode.xa) {
                    return getString(R.string.not_available);
                } else if (mode == Presence.Mode.dnd) {
                    return getString(R.string.do_not_disturb);
                } else if (mode == Presence.Mode.chat) {
                    return getString(R.string.Available);
                } else {
                    return getString(R.string.online);
                }
            } else if (type == Presence.Type.error) {
                return getString(R.string.Noinformationavailable);
            } else {
                return getString(R.string.ofline);
            }
        } else {
            return getString(R.string.ofline);
        }
    }

    private static View parent_view;

    @Override
    public void onResume() {
        super.onResume();
        counter = prefs.getInt("svd_posqzsd", 0);

        // If the service had changed presence on its own, the previous status and mode are sent
        // again and the flag is cleared.
        if (service.autoStatus) {
            service.autoStatus = false;
            service.sendPresence(service.oldPresence.getStatus(),
                    service.oldPresence.getMode().name(), 0);
        }


        // The stored toolbar color, with a default value used until one is saved.
        int tollbarcolor = prefs.getInt("tollb_arcolorxcgg",
                0xFF00796B);
        toolbar.setBackgroundColor(tollbarcolor);

        // Setting the draft runs contentWatcher, which sets record mode for an empty draft and
        // composing for a non-empty one.
        et_content.setText(service.getText(friend.jid));

        Notify.cancelNotify(this, accuntsfull, friend.jid);

        tochat = getIntent().getBooleanExtra("tochat", false);
        service.NewRemovesCount(accuntsfull, friend.jid, this);
        service.setCurrentJid(friend.jid);
        service.removeUnreadMesage(accuntsfull, friend.jid);
        service.removeHighlight(accuntsfull, friend.jid);
        service.removeMessagesCountx(accuntsfull, friend.jid);


        // The chat is added to the account's active chats only once.
        if (!service.getActiveChats(accuntsfull).contains(friend.jid))
            service.addActiveChat(accuntsfull, friend.jid);


        // Only an empty list triggers loadStory, so messages already in memory are not loaded
        // twice.
        if (service.getMessageListNew(accuntsfull, friend.jid).isEmpty()) {
            try {
                loadStory(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        updateChatState();
        // Reset after updateChatState so the next keystroke sends composing again.
        compose = false;
        applyChatBackground();
        Global.eventListener.addObserver(this, 1500);
        try {
            bindView();

            // Each received message not yet marked read gets a read receipt and is marked read in
            // the log. Rooms are skipped.
            List<ChatsDetails> messages = service.getMessageListNew(accuntsfull, friend.jid);
            if (messages != null && !isMuc) {
                for (ChatsDetails chat : messages) {
                    if (chat.getReceived() != ChatsDetails.Reciv.red && !chat.isFromMe()) {
                        service.sendRedingPacket(service.getConnection(accuntsfull), friend.jid, chat.getId());
                        MessageLog.editMessageRed(friend.jid, chat.getId(), ChatsDetails.Reciv.red);
                    }
                }
            }
        } catch (ConcurrentModificationException | NullPointerException e) {
            e.printStackTrace();
        }
        listview.setSelection(listview.getCount());


    }

    /**
     * Reads this jid's stored messages in _id order and appends them to the service's in-memory
     * list, then stores that list and refreshes the adapter on the UI thread. Example: 25 rows
     * without force start at position 15 and read rows 15 to 24; with force all 25 are read.
     */
    public void loadStory(boolean force) {
        List<ChatsDetails> messages = MelodyService.getInstance().getMessageListNew(accuntsfull, friend.jid);


        Cursor cs = getContentResolver().query(MelodyProvider.CONTENT_URI, null, "jid = ?",
                new String[]{friend.jid}, "_id");
        if (cs != null && cs.getCount() > 0) {
            // onRow is true when the cursor sits on a row to read. A false result from
            // moveToPosition skips the loop and stores the list unchanged.
            boolean onRow = false;

            // without force only the last 10 messages are loaded
            if (cs.getCount() > 10 && !force)
                onRow = cs.moveToPosition((cs.getCount() - 10));
            else {
                cs.moveToFirst();
                onRow = true;
            }

            if (onRow) {
                do {
                    String message_id = cs.getString(cs.getColumnIndex("id"));
                    String message_type = cs.getString(cs.getColumnIndex("type"));
                    String message_body = cs.getString(cs.getColumnIndex("body"));
                    String message_date = cs.getString(cs.getColumnIndex("stamp"));
                    String message_rec = cs.getString(cs.getColumnIndex("received"));
                    // The "me" and "ismuc" columns hold text: "true" in any case gives true,
                    // anything else false.
                    boolean message_from_me = Boolean.valueOf(cs.getString(cs.getColumnIndex("me")));
                    boolean ismuc = Boolean.valueOf(cs.getString(cs.getColumnIndex("ismuc")));
                    int progress = cs.getInt(cs.getColumnIndex("progres"));
                    String uri = cs.getString(cs.getColumnIndex("uri"));
                    // Reciv.valueOf throws for a stored name that is not a constant, and onResume
                    // catches that as a RuntimeException.
                    ChatsDetails msg = new ChatsDetails(message_id, message_date, friend, message_body,
                            message_from_me, message_type, ChatsDetails.Reciv.valueOf(message_rec), false, ismuc, null, cs.getString(cs.getColumnIndex("nick")), uri, progress);

                    messages.add(msg);
                } while (cs.moveToNext());
                service.setMessageListNew(accuntsfull, friend.jid, messages);

            } else
                service.setMessageListNew(accuntsfull, friend.jid, messages);
        } else
            service.setMessageListNew(accuntsfull, friend.jid, messages);
        // The cursor is closed whether or not any rows were read.
        if (cs != null)
            cs.close();


        service.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    adapter.update(friend.jid);
                    adapter.notifyDataSetChanged();
                    if (listview.getCount() >= 1) {
                        listview.setSelection(listview.getCount());

                    }
                } catch (ConcurrentModificationException | IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        service.setCurrentJid("me");
        service.setText(friend.jid, et_content.getText().toString());
        Global.eventListener.removeObserver(this);
        if (!isMuc)
            service.setChatState(accuntsfull, jidChat, ChatState.active);
    }

    /**
     * Stops the position updates before releasing the player. The player is static, so it is set
     * to null here; the static helpers catch the resulting NullPointerException. A chat opened
     * from this one has made its own player by now, so only the latest chat releases it.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (activity != this)
            return;
        if (handler != null)
            handler.removeCallbacks(updatePositionRunnable);
        if (player != null)
            player.stop();
        if (player != null)
            player.reset();
        if (player != null)
            player.release();
        player = null;
    }

    @Override
    public void onEvent(final int event, final String jid, final Bundle extras,
                        ChatsDetails message) {
        switch (event) {

            case 4:
                // Only changes for jidChat refresh the list and send read receipts, as in
                // onResume.
                String changedJid = extras.getString("jid");
                if (changedJid != null && changedJid.equals(jidChat)) {

                    service.runOnUiThread(new Runnable() {
                        public void run() {
                            bindView();

                            try {
                                List<ChatsDetails> messages = service.getMessageListNew(accuntsfull, friend.jid);
                                if (messages != null && !isMuc)
                                    for (ChatsDetails chat : messages) {
                                        if (chat.getReceived() != ChatsDetails.Reciv.red && !chat.isFromMe()) {
                                            service.sendRedingPacket(service.getConnection(accuntsfull), friend.jid, chat.getId());
                                            MessageLog.editMessageRed(friend.jid, chat.getId(), ChatsDetails.Reciv.red);
                                        }
                                    }
                            } catch (ConcurrentModificationException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                break;
            case 5:
                updateChatState();
                break;
            case 16:
                // The jid is read here because the runnable runs later on the UI thread.
                final String countJid = extras.getString("jid");
                service.runOnUiThread(new Runnable() {
                    public void run() {
                        updateSelectedCountMenu(countJid);

                    }
                });

                break;
            case 64:
                service.runOnUiThread(new Runnable() {
                    public void run() {
                        MyDynamicToast.errorMessage(activity, extras.getString("msg"));
                    }
                });

                break;
            case 266:


                service.runOnUiThread(new Runnable() {
                    public void run() {
                        updateChatState();
                    }
                });

                break;
            case 465:

                service.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only events for friend.jid update the label.
                        if (extras.getString("jid").equals(friend.jid)) {
                            String nick = extras.getString("nick");
                            if (nick != null)
                                fromupload.setText(nick);

                            rocketAnimation();
                        }
                    }
                });


                break;
            case 8:

                service.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only events for this room start the animation.
                        String room = extras.getString("room");
                        if (room.equals(friend.jid)) {
                            String nick = extras.getString("nick");
                            if (nick != null)
                                nicknewanim = nick;
                            Log.e("nicknewanim", String.valueOf(nicknewanim));

                            // Runs the animation for five seconds. Every 100 ms five bitmaps are
                            // launched, about 250 in total, and each one is removed when it falls
                            // past the bottom. After the sleep its own timer is cancelled and both
                            // containers are emptied.
                            mFPSTextureView.addChild(mBitmapContainer)
                                    .addChild(mTextContainer);

                            mBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_moderator);

                            Paint paint = new Paint();
                            paint.setColor(getResources().getColor(R.color.gray));
                            paint.setTextSize(Util.convertDpToPixel(20, ActivityChatDetails.this));

                            paint.setTypeface(Typeface.DEFAULT_BOLD);

                            DisplayObject mDisplayObject = new DisplayObject();
                            final TextDrawer mTextDrawer = new TextDrawer(nicknewanim, paint);
                            // The nick text is thrown upward from the point (800, 800) with an
                            // initial vertical speed of -40.
                            mDisplayObject.with(mTextDrawer).parabolic().transform(800f, 800f).initialVelocityY(-40f).end();
                            mTextContainer.addChild(mDisplayObject);

                            mFPSTextureView.tickStart();


                            // launches keeps this run's timer, since a later event can replace
                            // mTimer before the five seconds pass.
                            final Timer launches = mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < 5; i++) {
                                        createParabolicMotionBitmap();
                                    }

                                }
                            }, 0, 100);
                            Thread thread = new Thread() {
                                public void run() {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    launches.cancel();
                                    // mTimer is cleared only if it still refers to this run's
                                    // timer, so a newer run's timer stays reachable.
                                    if (mTimer == launches)
                                        mTimer = null;
                                    mBitmapContainer.removeAllChildren();
                                    mTextContainer.removeAllChildren();
                                    mFPSTextureView.removeChild(mBitmapContainer);
                                    mFPSTextureView.removeChild(mTextContainer);
                                    mFPSTextureView.removeAllChildren();

                                }
                            };
                            thread.start();
                        }
                    }
                });

                break;
        }
    }

    // ListView menu

    public static void showMessageActions(View v, final String name, final ChatsDetails item) {


        final QuickAction quickAction = new QuickAction(activity);

        ActionItem actionItem5 = new ActionItem(5, myGetString(R.string.quotation));

        ActionItem actionItem6 = new ActionItem(6, myGetString(R.string.copy));
        ActionItem actionItem8 = new ActionItem(8, myGetString(R.string.Reply));

        quickAction.addActionItem(actionItem5);
        quickAction.addActionItem(actionItem6);

        if (isMuc) {
            quickAction.addActionItem(actionItem8);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ActionItem actionItem = quickAction.getActionItem(pos);

                if (actionItem.getTitle().equals(myGetString(R.string.quotation))) {
                    // A quote replaces the whole input. In a room the sender's nick is used;
                    // otherwise the contact's nickname for received messages, or the local part of
                    // the own account for sent ones.
                    if (isMuc) {
                        String nick = item.getNick();
                        et_content.setText(nick + ": " + name + "\n");
                    } else if (!item.isFromMe()) {
                        et_content.setText(MeloDyTalkApp.GetNickName(friend, jidChat) + ": " + name + "\n");
                    } else {
                        et_content.setText(StringUtils.parseName(accuntsfull) + ": " + name + "\n");
                    }
                } else if (actionItem.getTitle().equals(myGetString(R.string.copy))) {
                    // The copied text is also used as the clip's label.
                    ClipData.Item clipItem = new ClipData.Item(name);
                    String[] mimeTypes = {"text/plain"};
                    ClipData clip = new ClipData(name, mimeTypes, clipItem);
                    ((android.content.ClipboardManager) activity
                            .getSystemService(Activity.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
                    MyDynamicToast.successMessage(activity, myGetString(R.string.Textcopied));


                } else if (actionItem.getTitle().equals(myGetString(R.string.Reply))) {
                    // Inserts "nick:" and a newline at the cursor, adding a space first when the
                    // character before the cursor is not a space and the text is longer than one
                    // character. Example: "hi" with the cursor at 2 becomes "hi nick:" and a
                    // newline. Both branches below build the same string.
                    int cursor = et_content.getSelectionEnd();
                    String text = et_content.getText().toString();
                    String nick = item.getNick();
                    String name = "";
                    if (text.length() > 0)
                        name = nick + ":\n";
                    else
                        name = nick + ":\n";
                    if (cursor > 0 && text.length() > 1) {
                        if (!text.substring(cursor - 1, cursor).equals(" ")) {
                            name = " " + name;
                        }
                    }
                    text = text.substring(0, cursor) + name + text.substring(cursor);
                    et_content.setText(text);
                    et_content.setSelection(et_content.getText().length());
                }
            }


        });

        quickAction.show(v);
    }


    /**
     * For one-to-one chats, the toolbar status shows typing or voice recording from the roster's
     * chat state. Otherwise it shows the service status when that contains the last-seen text,
     * else the presence text. A missing roster leaves the status unchanged, and rooms only clear
     * the subtitle.
     */
    private void updateChatState() {

        if (!isMuc) {
            service.runOnUiThread(new Runnable() {
                public void run() {
                    Roster roster = service.getRoster(accuntsfull);
                    if (roster != null) {
                        ChatState chatState = roster.getChatState(friend.jid);
                        if (chatState != null
                                && chatState == ChatState.composing) {
                            tollbarstatus.setText(getString(R.string.Writenow));
                        } else if (chatState != null
                                && chatState == ChatState.play) {
                            tollbarstatus.setText(getString(R.string.VoiceRecorder));
                        } else {
                            String status = service.getStatus(
                                    accuntsfull, friend.jid);
                            if (status
                                    .contains(getString(R.string.Thelasttimetheclockappeared))) { // last
                                // seen
                                tollbarstatus.setText(status);
                            } else {
                                Presence presence = service.getPresence(
                                        accuntsfull, friend.jid);
                                tollbarstatus.setText(getPresencez(presence));
                            }
                        }
                    }
                }
            });

        } else {
            actionBar.setSubtitle("");
        }
    }

    /**
     * Builds the emoji panel over the root view for the input field. The icon shows a keyboard
     * while the panel is open and a smile while it is closed, and closing the soft keyboard also
     * closes the panel.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClicked(View v) {
            }
        }).setOnEmojiClickedListener(new OnEmojiClickedListener() {
            @Override
            public void onEmojiClicked(Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {

            @Override
            public void onKeyboardOpen(final int keyBoardHeight) {

            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                emojiPopup.dismiss();
            }
        }).build(et_content);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == IMGCHAT) {
                // The picked picture's URI becomes the stored background, which
                // applyChatBackground loads right away.
                Uri uri = data.getData();
                service.setPreference("imgchatx", uri.toString());
                applyChatBackground();
            } else if (requestCode == ROOMCHANGE) {
                Uri uri = data.getData();
                // The picture is uploaded as the room picture; the room's jid is passed as the
                // task's account.
                new FileUploadTask(Tools.getPath(this, uri), friend.jid).execute();
            } else if (requestCode == REQUEST_FILEX && data != null) {
                // The compressed image is written to the log as an outgoing "img" message with
                // Reciv.none. In a room it also carries the message color, the own nick and the
                // room flag.
                if (!isMuc) {
                    Uri imageUri = data.getData();
                    MessageLog.writeMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), friend, getString(R.string.image), true, "img", ChatsDetails.Reciv.none, false, false, null, null, Tools.compressImage(Tools.getPath(this, imageUri), this), 0));
                    listview.setSelectionFromTop(adapter.getCount(), 0);
                    listview.requestFocus();
                } else {
                    Uri imageUri = data.getData();
                    String color = prefs.getString("msgcolornew", "@");
                    MessageLog.writeMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), friend, getString(R.string.image), true, "img", ChatsDetails.Reciv.none, false, true, color, myNick, Tools.compressImage(Tools.getPath(this, imageUri), this), 0));
                    listview.setSelectionFromTop(adapter.getCount(), 0);
                    listview.requestFocus();
                }
            }
        }
    }

    /**
     * Builds the action list for a room occupant from the user's own role and affiliation and the
     * target's. If any lookup fails, the defaults apply: not a moderator and affiliation "none",
     * which leaves only the three basic items.
     */
    public void userMenu(final String group, final String nickx) {
        final MelodyService service = MelodyService.getInstance();
        boolean isModer = false;
        String myAffiliation = "none";
        boolean targetIsModerator = false;
        String targetAffiliation = "none";

        try {
            MultiUserChat muc = service.getConferencesHash(accuntsfull).get(
                    group);
            Occupant occupant = muc.getOccupant(muc.getRoom()
                    + "/" + muc.getNickname());
            isModer = occupant.getRole().equals("moderator");
            myAffiliation = occupant.getAffiliation();

            occupant = muc.getOccupant(group + "/" + nickx);
            targetIsModerator = occupant.getRole().equals("moderator");
            targetAffiliation = occupant.getAffiliation();

        } catch (Exception e) {

        }

        // The array size sets how many items show: 6 for owners, 6 for admins acting on someone
        // who is neither admin nor owner, 5 for moderators acting on a non-moderator, else 3.
        // Example: an admin acting on a member gets 6.
        CharSequence[] items = new CharSequence[3];
        if (myAffiliation.equals("owner"))
            items = new CharSequence[6];
        else if (myAffiliation.equals("admin")
                && (!targetAffiliation.equals("admin") && !targetAffiliation
                .equals("owner")))
            items = new CharSequence[6];
        else if (isModer && !targetIsModerator)
            items = new CharSequence[5];

        items[0] = getString(R.string.vcard);
        items[1] = getString(R.string.Message);
        if (getblockroom(nickx))
            items[2] = getString(R.string.unblock);
        else
            items[2] = getString(R.string.block);
        // Index 3 is "More" for owners and admins and "Actions" for moderators; both open the
        // admin menu in case 3, since the handler goes by position.
        if (myAffiliation.equals("owner")
                || (myAffiliation.equals("admin") && (!targetAffiliation
                .equals("admin") && !targetAffiliation
                .equals("owner")))) {
            items[3] = getString(R.string.More);
            items[4] = getString(R.string.Kick);
            items[5] = getString(R.string.Ban);
        } else if (isModer && !targetIsModerator) {
            items[3] = getString(R.string.Actions);
            items[4] = getString(R.string.Kick);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setItems(items, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:

                        Intent page = new Intent(ActivityChatDetails.this, PageProfailShow.class);
                        page.putExtra("jid", group + "/" + nickx);
                        startActivity(page);
                        break;
                    case 1:

                        // Adds the nick at the cursor, followed by the stored separator when the
                        // input is empty and by a space otherwise. The space check compares the
                        // text from just before the cursor to the end with " ". Example: "hey"
                        // with the cursor at 3 gives "hey nick ".
                        String separator = prefs.getString("nickSeparator", ": ");

                        int cursor = et_content.getSelectionEnd();
                        String text = et_content.getText().toString();
                        String name = nickx;
                        if (text.length() > 0)
                            name += " ";
                        else
                            name += separator;
                        if (cursor > 0 && text.length() > 1) {
                            if (!text.substring(cursor - 1).equals(" ")) {
                                name = " " + name;
                            }
                        }
                        text = text.substring(0, cursor) + name
                                + text.substring(cursor);
                        et_content.setText(text);
                        et_content.setSelection(et_content.getText().length());
                        DrawerLayout  mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                        mDrawerLayout.closeDrawers();

                        break;
                    case 2:
                        // Toggles the nick in the room block list, which lives only in memory
                        // here.
                        if (Global.contactListenerblockroom.getContact(nickx) == null) {
                            BlockRoom blockRoom = new BlockRoom();
                            blockRoom.jid = nickx;
                            Global.contactListenerblockroom.addContact(blockRoom);
                        } else {
                            BlockRoom blockRoom = Global.contactListenerblockroom.getContact(nickx);
                            Global.contactListenerblockroom.removeContact(blockRoom);
                        }
                        break;
                    case 3:
                        if (service.getConferencesHash(accuntsfull).containsKey(group)) {
                            MultiUserChat muc = service.getConferencesHash(accuntsfull).get(group);
                            MucAdminMenu menu = new MucAdminMenu(ActivityChatDetails.this, muc, nickx);
                            menu.show();
                        }
                        break;
                    case 4:
                        if (service.getConferencesHash(accuntsfull).containsKey(group)) {
                            MultiUserChat muc = service.getConferencesHash(accuntsfull).get(group);
                            RoomDialogSeting.kickDialog(ActivityChatDetails.this, muc, nickx);
                        }
                        break;
                    case 5:
                        // A ban needs the occupant's real jid; when the room does not expose it,
                        // nothing happens.
                        if (service.getConferencesHash(accuntsfull).containsKey(group)) {
                            MultiUserChat muc = service.getConferencesHash(accuntsfull).get(group);
                            Occupant occupant = muc.getOccupant(group + "/" + nickx);
                            String jid = occupant.getJid();
                            if (jid != null)
                                RoomDialogSeting.banDialog(ActivityChatDetails.this, muc, jid);
                        }
                        break;
                }
                // Whatever was chosen, the occupant drawer is closed afterwards.
                final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
            }

            }});



        final AlertDialog dialog_items = dialog.create();


        dialog_items.show();

    }

    /**
     * A stored value containing "@", including the default, gives the plain grey background.
     * Otherwise the URI is turned into a file path and decoded at full size as the window
     * background. A missing file or running out of memory falls back to the grey, and any other
     * error leaves the background as it was.
     */
    private void applyChatBackground() {

        try {
            String imgchat = prefs.getString("imgchatx", "@");
            if (imgchat.contains("@")) {
                try {
                    getWindow().getDecorView().setBackgroundColor(0xffcfd8dc);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

            } else {
                Uri data = Uri.parse(imgchat);
                File backgroundFile = new File(Tools.getPath(this, data));

                if (backgroundFile.exists()) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
                        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        getWindow().getDecorView().setBackgroundColor(0xffcfd8dc);
                    }
                } else {

                    try {
                        getWindow().getDecorView().setBackgroundColor(0xffcfd8dc);

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }


    }

    /**
     * Launches one bitmap from the bottom-left corner with a random sideways acceleration of 15 to
     * 22 and an upward speed of -65 to -50. It does not bounce, and it removes itself from the
     * container when it reaches the bottom. It is called from the timer thread.
     */
    private void createParabolicMotionBitmap() {

        final DisplayObject bitmapDisplay = new DisplayObject();
        bitmapDisplay.with(new BitmapDrawer(mBitmap).dpSize(this))
                .parabolic()
                .transform(0f, mFPSTextureView.getHeight())
                .reboundBottom(false)
                .accelerationX((float) (Math.random() * 7 + 15))
                .initialVelocityY((float) (Math.random() * 15 + -65))
                .bottomHitCallback(new AnimCallBack() {
                    @Override
                    public void call() {
                        mBitmapContainer.removeChild(bitmapDisplay);
                    }
                })
                .end();
        mBitmapContainer.addChild(bitmapDisplay);

    }

    /**
     * Returns whether the package exists and is enabled, with false when it is not installed.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Opens an image picker for the image button; the result arrives in onActivityResult as
     * REQUEST_FILEX.
     */
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.imsgsend:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILEX);

                break;


        }
    }

    /**
     * Sends a file message to the room held in the static muc, using the latest instance's
     * preferences and contact. Send failures are only logged.
     */
    public static void sendmessagemuc(final String link, String filid, String thambnal) {

        try {
            muc.sendMessageFile(link, prefs, friend, thambnal, filid);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rounds the value up to a whole number without any density scaling. Example: dp(30) is 30 and
     * dp(2.5f) is 3.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }

    /**
     * The first tick comes one second after start and then every second, so the label stays
     * "00:00" during the first second. sendRecordedAudio relies on that to spot short recordings.
     */
    private void startrecord() {
        startTime = SystemClock.uptimeMillis();
        //assigning a object for TimerTask
        timer = new Timer();

        MyTimerTask myTimerTask = new MyTimerTask();


        //scheduling the timer...
        timer.schedule(myTimerTask, 1000, 1000);
        vibrate();

    }

    /**
     * Formats the elapsed recording time as mm:ss with hours dropped and posts it to the label on
     * the UI thread. Example: 65,300 ms gives minutes 1 and seconds 65 - 60 = 5, shown as "01:05".
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            final String hms = (String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                            .toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(updatedTime))));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                    .toMinutes(updatedTime));
            System.out.println(seconds + " hms " + hms);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (recordTimeText != null)
                            recordTimeText.setText(hms);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Stops the tick timer. It vibrates and resets the label only when at least one tick has
     * changed the label from "00:00".
     */
    private void stoprecord() {

        if (timer != null)
            timer.cancel();
        if (recordTimeText.getText().toString().equals("00:00")) {
            return;
        }
        recordTimeText.setText("00:00");
        vibrate();
    }

    /**
     * A 200 ms pulse; any error from the vibrator service is only logged.
     */
    private void vibrate() {
        try {
            Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the recorder, then either discards or logs the recording. A label still
     * at "00:00" means under one second: a hint toast in a random color shows and the file is
     * deleted. Otherwise an existing file is written to the log as an outgoing "audio" message,
     * with color, nick and the room flag in rooms.
     */
    private void sendRecordedAudio(String filename) {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                recorder.release(); // Now the object cannot be reused
                recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (recordTimeText.getText().toString().equals("00:00")) {
            Random r = new Random();

            // Each color channel is a random value from 0 to 254.
            int red = r.nextInt(255);
            int green = r.nextInt(255);
            int blue = r.nextInt(255);
            toast = new SuperToast(this);
            toast.dismiss();
            toast.setText(getString(R.string.Longpresstoregister)).setDuration(2000)
                    .setColor(Color.argb(255, red, green, blue)).setFrame(1)
                    .setAnimations(2).show();
            File recording = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp");
            if (recording.exists()) {
                recording.delete();
            }

            return;
        } else {
            File recording = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp");
            if (!isMuc) {
                if (recording.exists()) {
                    String pathfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp";
                    MessageLog.writeMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), friend, getString(R.string.Audiorecording), true, "audio", ChatsDetails.Reciv.none, false, false, null, null, pathfile, 0));
                }
            } else {
                if (recording.exists()) {
                    MultiUserChat muc = service.getConferencesHash(accuntsfull).get(jidChat);
                    String pathfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo/Audio/Sent/" + recordingName + ".3gpp";
                    String color = prefs.getString("msgcolornew", "@");
                    MessageLog.writeMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), friend, getString(R.string.Audiorecording), true, "audio", ChatsDetails.Reciv.none, false, true, color, myNick, pathfile, 0));
                }
            }

        }
        recordTimeText.setText("00:00");
    }

    /**
     * Shows the audio panel and plays the message's file, or replays currentFile when message is
     * null. Preparation runs on the calling thread, and load errors are only logged. It is static
     * so list items can start playback through the latest instance.
     */
    public static void StartPlaye(ChatsDetails message) {
        player_layout.setVisibility(View.VISIBLE);
        Animation _in = AnimationUtils.loadAnimation(activity, R.anim.slide_bottomaudio);
        player_layout.startAnimation(_in);

        File file;
        if (message != null) {
            file = new File(message.getUri());
            currentFile = String.valueOf(file);
        } else {
            file = new File(currentFile);
        }
        Log.i("Selected: ", file.getName());
        media_seekbar.setProgress(0);
        try {
            if (player != null)
                player.stop();
            if (player != null)
                player.reset();
            if (String.valueOf(file) != null) {
                try {
                    player.setDataSource(String.valueOf(file));
                    player.prepare();
                    player.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The seekbar maximum is the duration in milliseconds, which matches the seekTo
                // values. The total is written as minutes:seconds without zero padding. Example:
                // 125,000 ms shows "2:5 ".
                media_seekbar.setMax(player.getDuration());
                finalTime = player.getDuration();
                total_time.setText(String
                        .format("%d:%d ",
                                TimeUnit.MILLISECONDS.toMinutes(player
                                        .getDuration()),
                                TimeUnit.MILLISECONDS.toSeconds(player
                                        .getDuration()) % 60));
                play_audio.setImageResource(R.drawable.ic_fab_paus);
                updatePosition();
                isStarted = true;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the panel, stops and resets the player and cancels the position tick. Clearing
     * isStarted makes the next play tap reload currentFile.
     */
    private void stopPlay() {
        Animation _in = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
        player_layout.startAnimation(_in);
        player_layout.setVisibility(View.GONE);
        if (player != null)
            player.stop();
        if (player != null)
            player.reset();
        play_audio.setImageResource(R.drawable.ic_fab_play);
        if (handler != null)
            handler.removeCallbacks(updatePositionRunnable);
        media_seekbar.setProgress(0);
        isStarted = false;
    }

    /**
     * Moves the seekbar to the current position and shows the remaining time, then schedules
     * itself again. It removes any pending run first, so only one is ever queued. Example: a
     * duration of 125,000 and a position of 60,000 leave 65,000 ms, shown as "1:5 ".
     */
    private static void updatePosition() {
        try {
            if (handler != null)
                handler.removeCallbacks(updatePositionRunnable);

            media_seekbar.setProgress(player.getCurrentPosition());

            timeElapsed = player.getCurrentPosition();
            double remaining = finalTime - timeElapsed;
            run_time.setText(String.format(
                    "%d:%d ",
                    TimeUnit.MILLISECONDS.toMinutes((long) remaining),
                    TimeUnit.MILLISECONDS.toSeconds((long) remaining)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes((long) remaining))));
            if (handler != null)
                handler.postDelayed(updatePositionRunnable,
                        UPDATE_FREQUENCY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads a compressed picture as the room picture and reports the server's reply with a
     * toast.
     */
    public class FileUploadTask extends AsyncTask<String, Integer, String> {

        private static final String UPLOAD_URL = "http://chat.example/upload/avaterUploadRoom.php";

        private MelodyService service;

        private String path, account;


        /**
         * The picture is compressed before it is stored; the second argument becomes the upload
         * file name.
         */
        public FileUploadTask(String path, String account) {
            path = Tools.compressImage(path, null);
            this.path = path;
            this.account = account;
            this.service = MelodyService.getInstance();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // A failed compression or a missing file returns null, which onPostExecute reports as
            // a failure.
            if (path == null)
                return null;

            File file = new File(path);
            if (!file.exists())
                return null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // Multipart boundary made from the current time, written as "--boundary" before the
            // part and "--boundary--" after it.
            String boundary = "===" + System.currentTimeMillis() + "===";
            HttpURLConnection conn = null;
            try {

                // The file name is the converted account value plus ".jpg", sent in the "file"
                // form field.
                String subfix = Tools.convertUnicode(account) + ".jpg";
                String columnName = "file";
                String attachmentFileName = "Content-Disposition: form-data; name=\"" + columnName
                        + "\"; filename=\"" + subfix + "\"";
                URL url = new URL(UPLOAD_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // setRequestProperty replaces the earlier value for the same header, so the
                // multipart type with its boundary is what is sent.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes(attachmentFileName);
                request.writeBytes(lineEnd);
                request.writeBytes("Content-Type: application/octet-stream");
                request.writeBytes(lineEnd);
                request.writeBytes(lineEnd);
                byte[] bytes = ProfailActivity.readFile(path);
                request.write(bytes, 0, bytes.length);
                request.writeBytes(lineEnd);
                request.writeBytes(twoHyphens + boundary + twoHyphens);

                request.flush();
                request.close();

                int status = conn.getResponseCode();

                // Only a 200 reply is read; its whole body becomes the result. Any other status,
                // or any exception, gives null, and the connection is always disconnected.
                if (status == HttpURLConnection.HTTP_OK) {
                    String serverResponseMessage = null;

                    InputStream in = conn.getInputStream();

                    ByteArrayOutputStream out1 = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out1.write(buffer, 0, len);
                    }

                    byte[] byteData = out1.toByteArray();
                    out1.close();
                    in.close();

                    serverResponseMessage = new String(byteData);


                    return serverResponseMessage;
                } else {
                    return null;
                }
            } catch (Exception ex) {

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty reply, no reply, or a reply containing "error" shows the retry toast;
            // anything else shows the success toast.
            if (response == null || response.isEmpty()) {

                MyDynamicToast.errorMessage(ActivityChatDetails.this, getString(R.string.Tryagainlater));
            } else {
                try {
                    if (response.contains("error")) {
                        MyDynamicToast.errorMessage(ActivityChatDetails.this, getString(R.string.Tryagainlater));
                    } else {


                        MyCustomToast myCustomToastz = new MyCustomToast(ActivityChatDetails.this);
                        myCustomToastz.setCustomMessageText(getString(R.string.Theroomimagehasbeenupdated));
                        myCustomToastz.setCustomMessageTextSize(18);
                        myCustomToastz.setCustomMessageTextColor(Color.WHITE);
                        int iconId = R.drawable.ic_success;
                        String position = "left";
                        myCustomToastz.setCustomMessageIcon(iconId, position);
                        myCustomToastz.setCustomMessageIconColor(Color.WHITE);
                        myCustomToastz.setCustomMessageBackgroundDrawable(R.drawable.success_message_background);
                        myCustomToastz.setCustomMessageDuration(Toast.LENGTH_LONG);
                        myCustomToastz.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                        myCustomToastz.setCustomMessageTypeface("cambriai.ttf");
                        myCustomToastz.show();
                    }

                } catch (Exception e) {
                    MyDynamicToast.errorMessage(ActivityChatDetails.this, getString(R.string.Tryagainlater));
                }


            }
        }

    }

    /**
     * With an authenticated connection, sends a command message to the server address with the
     * room's local part as subject, and a groupchat message to the room. It then shows a success
     * toast and calls ChackNickats. With no connection nothing is sent and no toast is shown.
     */
    private void UploadRoomsad() {

        XMPPConnection con = service.getConnection(accuntsfull);

        Message message = new Message("server.example", Message.Type.chat);
        if (con != null) {
            message.setBody("uploadesasf");
            message.setSubject(StringUtils.parseName(jidChat));

            Message mess = new Message(jidChat, Message.Type.groupchat);
            mess.setBody("is Upload Room");


            if (con != null && con.getUser() != null) {
                con.sendPacket(message);
                con.sendPacket(mess);
                rocketAnimation();
                MyDynamicToast.successMessage(activity, getString(R.string.UPLOADROOMMSG));
                ChackNickats();

            } else {
                MyDynamicToast.errorMessage(this, getString(R.string.Tryagainlater));
            }
        }
    }

    /**
     * Sends a single command message to the server address, but only on an authenticated
     * connection.
     */
    private void ChackNickats() {
        XMPPConnection con = service.getConnection(accuntsfull);

        Message message = new Message("server.example", Message.Type.chat);
        if (con != null) {
            message.setBody("nkats");
            if (con != null && con.getUser() != null) {
                con.sendPacket(message);
            }
        }


    }

    /**
     * Runs after each successful room message, and only while MeloDyTalkApp.YUMPOINTES differs
     * from MelodyService.datawep. At 1000 sent messages the counter restarts at 1, a sound and a
     * dialog play, and a background thread refreshes the date and sends two server messages. Below
     * that the counter is raised and saved. Example: 4 becomes 5, which shows the gift dialog.
     */
    private void AddPontic() {
        Date now = new Date();
        @SuppressLint("SimpleDateFormat") String data = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(now);

        if (!MeloDyTalkApp.YUMPOINTES.equals(MelodyService.datawep)) {
            if (counter >= 1000) {
                counter = 1;
                service.setPreference("svd_posqzsd", 1);
                final MediaPlayer media = MediaPlayer.create(getBaseContext(), R.raw.bb);
                if (!media.isPlaying()) {
                    // Posting with no delay starts the sound on the next pass of the main loop,
                    // after the dialog below is shown.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            media.start();
                        }
                    }, 0);
                }

                media.isPlaying();
                AlertDialog bpls = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_coins)
                        .setTitle(R.string.Congratulations)
                        .setMessage(R.string.CongratulationsMSG)
                        .setPositiveButton(R.string.Okay, null)
                        .setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whatButton) {
                            }
                        }).show();
                // Network work runs on its own thread. A failure in getTimez skips the two sends.
                Thread Aisdialog = new Thread() {
                    public void run() {
                        try {
                            getTimez();
                            XMPPConnection con = service.getConnection(accuntsfull);
                            if (con != null && con.getUser() != null) {
                                service.sendErrorx();
                                ChackNickats();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Aisdialog.start();
            } else {
                service.setPreference("svd_posqzsd", ++counter);
                // The gift dialog shows on every send from 5 onward until its button stores "ok"
                // in "okfhmt".
                if (prefs.getString("okfhmt", "no").contains("no")) {
                    if (counter >= 5) {

                        AlertDialog bpls = new AlertDialog.Builder(this)
                                .setIcon(R.drawable.ic_coins)
                                .setTitle(R.string.Systemgifts)
                                .setMessage(R.string.Systemgiftsmsg)
                                .setPositiveButton(R.string.Wellunderstood, null)
                                .setPositiveButton(R.string.Wellunderstood, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whatButton) {
                                        service.setPreference("okfhmt", "ok");
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    /**
     * Reads a public time web page, takes the text of the clock element inside the time section as
     * Unix seconds and appends "000" to get milliseconds. Example: text "12" gives 12,000 ms. The
     * date is stored as "MM:dd:yyyy" in a preference and in MeloDyTalkApp.YUMPOINTES. Non-numeric
     * text throws NumberFormatException to the caller.
     */
    private void getTimez() throws Exception {
        Document doc = Jsoup
                .parse(new URL("https://time.is/Unix_time_now")
                                .openStream(), "UTF-8",
                        "https://time.is/Unix_time_now");

        String cssQuery1 = "div[id=time_section]", cssQuery2 = "div[id=clock0_bg]";

        String[] test = {cssQuery1, cssQuery2};
        Elements allElements = doc.select(test[0]);
        for (int i = 0; i < test.length; i++) {
            allElements = allElements.select(test[i]);
        }

        long zone = Long.parseLong(allElements.text() + "000");
        DateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
        Date resultdate = new Date(zone);
        service.setPreference("yumponticezxc", sdf.format(resultdate));
        MeloDyTalkApp.YUMPOINTES = sdf.format(resultdate);

    }

    /**
     * single is normal reading; multi is message selection, which changes the menu and the Back
     * key.
     */
    public enum ViewMode {
        single,
        multi
    }

}
