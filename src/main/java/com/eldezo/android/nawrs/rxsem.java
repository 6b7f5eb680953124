/*
 * Login and account-setup screen built on AccountAuthenticatorActivity. onCreate takes the
 * MelodyService singleton, derives resourceSuffix from the device ANDROID_ID, binds the views and
 * starts entry animations, and onResume prefills the fields when an enabled account is stored.
 * login validates the input, rewrites the account table through MelodyProvider and then asks the
 * service to connect or reconnect, while showLoginDone and showLoginFailed animate the outcome on
 * the shared static views. Registration runs through GetRegistrationForm, which connects to the
 * server on a worker thread and hands the open connection to DataFormActivity under the key "tmp".
 */
package com.eldezo.android.nawrs;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.util.UIUtil;
import com.daasuu.library.util.Util;
import com.dd.CircularProgressButton;
import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.jhfss.dsfdsf;

import java.security.MessageDigest;
import java.util.Timer;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

/**
 * Login screen. It stores the typed account as the enabled row in MelodyProvider and asks
 * MelodyService to connect. Views and the activity are static so the static callbacks showLoginDone
 * and showLoginFailed can reach the latest instance.
 */
public class rxsem  extends AccountAuthenticatorActivity {
    private static EditText jidEdit;
    private EditText passEdit;
    private static Button okButton;
    private Button reg;
    private static ProgressBar secondBar;
    private static TextView start;
    /**
     * Refreshed in onCreate and onResume; the static startLogin uses whichever instance was stored
     * last.
     */
    private static MelodyService service;
    private static Timer autoStatusTimer = new Timer();
    MediaPlayer media;
    private FPSTextureView mFPSTextureView;
    private MediaPlayer mMediaPlayer;
    private Container mSparkContainer = new Container();
    private RelativeLayout relativeLayout;
    ImageView imgLogo;
    /**
     * Set in onCreate; showLoginDone launches MainActivity from it and then finishes it.
     */
    public static Activity activity;
    /**
     * First eight hex characters of the md5 of ANDROID_ID; login appends it to the XMPP resource
     * so each device keeps a stable resource of its own.
     */
    public static String resourceSuffix;
    static CircularProgressButton loginButton;
    private static final int REQUEST_REGISTRATION = 10;
    private static Button restpass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         service = MelodyService.getInstance();
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
         resourceSuffix=md5(android_id).substring(0,8);

        activity=this;
        boolean light = Colors.isLight;
        this.setTheme(R.style.AppTheme);
        setContentView(R.layout.account);
        // Fades the logo from 20% to full opacity over five seconds, repeating without end.
        AlphaAnimation alpha = new AlphaAnimation(0.2F, 1.0F);
        alpha.setDuration(5000);
        alpha.setRepeatCount(Animation.INFINITE); // Repeat animation
        // infinitely
        alpha.setFillAfter(true);
        // Tell it to persist after the animation ends
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.out_bottom);
        final Animation animTopDown = AnimationUtils.loadAnimation(this, R.anim.in_top2);

        relativeLayout = (RelativeLayout) findViewById(R.id.hh);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        okButton = (Button) findViewById(R.id.account_ok);
        restpass = (Button) findViewById(R.id.restpass);
        reg = (Button) findViewById(R.id.reg);
        jidEdit = (EditText) findViewById(R.id.account_jid);
        passEdit = (EditText)findViewById(R.id.account_password);
        loginButton=(CircularProgressButton)findViewById(R.id.login);
        // The click handler and login treat progress 50 as the in-progress state, 0 as idle and
        // 100 as done.
        loginButton.setIndeterminateProgressMode(true);
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                login();
            }
        });
        // Cycles the button: from 0 it moves to 50 and hides okButton; from 100 it resets to 0 and
        // shows okButton with "ok"; any other value, such as 50 during a login, jumps to 100 and
        // shows okButton with the login_a text.
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (loginButton.getProgress() == 0) {
                    loginButton.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                    loginButton.setProgress(50);
                } else if (loginButton.getProgress() == 100) {
                    loginButton.setProgress(0);
                    loginButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText("ok");
                } else {
                    loginButton.setProgress(100);
                    loginButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText(R.string.login_a);
                }
            }
        });
              restpass.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // This screen finishes right after starting restpas, so it is not left
                            // in the back stack behind it; the register button below does the same
                            // for dsfdsf.
                            final Intent intentRegister = new Intent(getApplicationContext(), restpas.class);
                            startActivity(intentRegister);
                            finish();
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    });
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                relativeLayout.startAnimation(animTopDown);
                imgLogo.startAnimation(alpha);
                // okButton and reg share one Animation instance for their slide-out.
                okButton.startAnimation(anim);
                reg.startAnimation(anim);
            }
        });

        reg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                final Intent intentRegister = new Intent(getApplicationContext(), dsfdsf.class);
                startActivity(intentRegister);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        }

public void play(){
        media.isPlaying();
    }
    /**
     * Fills the window below the status bar with a grid of animated sparkles, one every 60dp, held
     * in mSparkContainer. Both loops include their upper bound, so if 60dp is 180px on a
     * 1080px-wide window, xCount is 6 and seven columns are made.
     */
    private void createSparkles() {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);

        float displayWidth = UIUtil.getWindowWidth(this);
        float displayHeight = UIUtil.getWindowHeight(this) - UIUtil.getStatusBarHeight(this);

        // add sparks
        int offset = (int) Util.convertDpToPixel(60, this);
        int xCount = (int) (displayWidth / offset);
        int yCount = (int) (displayHeight / offset);

        for (int sx = 0; sx <= xCount; sx++) {
            for (int sy = 0; sy <= yCount; sy++) {

                // create sparkle mc.
                SpriteSheetDrawer spriteSheet = new SpriteSheetDrawer(bitmap, bitmap.getWidth() / 13, bitmap.getHeight(), 13, 13);
                spriteSheet.spriteLoop(true)
                        .frequency((int)(Math.random() * 3 + 1));
                DisplayObject displayObject = new DisplayObject();
                displayObject.with(spriteSheet)
                        .tween()
                        .transform(sx * offset, sy * offset)
                        .end();

                // add sparkle to container.
                mSparkContainer.addChild(displayObject);
            }
        }
    }    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so this custom transition applies to the finishing
        // screen instead of the default one.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);


        Cursor enabledAccounts = getContentResolver().query(MelodyProvider.ACCOUNT_URI,null, "enabled = '1'", null, null);
        if(enabledAccounts!=null && enabledAccounts.getCount() >=1) {
            enabledAccounts.close();
            finish();

        }else{
            enabledAccounts.close();
            finish();
        }


    }
    /**
     * Hex-encodes the MD5 digest of s byte by byte. Integer.toHexString does not pad, so a byte
     * 0x0a adds "a" rather than "0a"; any exception yields the empty string.
     */
    public static String md5(String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();
        }
        catch (Throwable e)
        {
        }
        return "";
    }
    /**
     * Sets addacont before connecting, the same way login does. It reconnects if already
     * authenticated and connects otherwise.
     */
    public static void startLogin()
    {
        MelodyService.addacont=1;
        if (service.isAuthenticated()) {
            service.reconnect();
        } else {
            service.connect();
        }

   }
    public static void startserver(Context context, String account) {


    }
    /**
     * Resets the button off its spinner, then after 400 ms swaps to okButton showing state, and
     * after 600 ms opens MainActivity and finishes the stored activity. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the main
     * thread.
     */
    public static void showLoginDone(Context context, final String state) {

        loginButton.setProgress(0);
        loginButton.setText("");

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                loginButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(state);
            }
        }, 400);

        Handler hh = new Handler();
        hh.postDelayed(new Runnable() {
            public void run() {

                // If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP clears the
                // activities above it.
                Intent intent = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();


            }
        }, 600);


    }
    public static void showLoginFailed(Context context, String state) {
        // Any state text containing 401 is replaced by the localized incorrect-password message;
        // other texts are shown as given.
        if(state.contains("401")){
            state=  okButton.getResources().getString(R.string.Thepasswordisincorrect);
        }
        loginButton.setProgress(0);
        loginButton.setText("");

        Handler h = new Handler();
        // A final copy is needed because state may be reassigned above and an anonymous class can
        // only capture effectively final locals.
        final String shownState = state;
        h.postDelayed(new Runnable() {
            public void run() {
                loginButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(shownState);
            }
        }, 400);
        Handler hh = new Handler();
        // At 1400 ms the label returns to login_a, so the failure text stays on screen for about
        // one second.
        hh.postDelayed(new Runnable() {
            public void run() {
                okButton.setText(R.string.login_a);

            }
        }, 1400);
        // Asks the service to disconnect the account named by the jid field's current text.
        MelodyService.getInstance().disconnect(jidEdit.getText().toString());
    }
    public void openRegistrationForm(View view){
        // The View parameter lets a layout name this method as an android:onClick handler.
        new GetRegistrationForm("service.example").execute();

    }
    /**
     * Joins column 1 of every enabled account row. It is empty when none exist, and login
     * compares it directly with the typed jid.
     */
    public String readEnabledJids() {
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNT_URI,null, "enabled = '1'", null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            // Reads column 1 by position, so it depends on the provider's column order; two
            // enabled rows a and b yield "ab".
            buffer.append(cursor.getString(1));
        }
        cursor.close();
        return buffer.toString();
    }
    @Override
    protected void onResume() {
        super.onResume();
        String jid = "";
        String pass = "";

        String enabledJids = readEnabledJids();
        // Prefills only when the joined enabled jids exceed five characters; the empty result from
        // no enabled rows skips it.
        if(enabledJids.length() > 5) {

            setTitle("diiitttt");
            Cursor c = getContentResolver().query(MelodyProvider.ACCOUNT_URI,null, "enabled = '1'", null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // Unlike readEnabledJids, columns are looked up here by name.
                jid = c.getString(c.getColumnIndex("jid"));
                pass = c.getString(c.getColumnIndex("password"));
            }
            c.close();
            jidEdit.setText(jid);
            passEdit.setText(pass);
        }
        service =  MelodyService.getInstance();
    }


public void login() {

        final MelodyService melodyService = MelodyService.getInstance();
        startService(new Intent(this, MelodyService.class));
        String enabledJids = readEnabledJids();
        String jid = jidEdit.getText().toString();
        String password = passEdit.getText().toString();
        // The 100-character limit is attached on each attempt, so it limits later typing, not the
        // text already read above.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(100);// CHARACTER_LIMIT
        jidEdit.setFilters(filterArray);
        passEdit.setFilters(filterArray);
        jidEdit.setLineSpacing(2f, 1f);
        passEdit.setLineSpacing(2f, 1f);
        // Only one error shows per attempt: a jid under two characters is reported first, then an
        // empty password.
        if ((jid.length() < 2)) {
            jidEdit.setError(getString(R.string.Pleaseaddyouraccount));
            int color = Color.parseColor("#110F10");
            jidEdit.setHintTextColor(color);
        } else if ((password.length() < 1)) {
            passEdit.setError(getString(R.string.Enterthepassword));
            int color = Color.parseColor("#110F10");
            passEdit.setHintTextColor(color);
        } else {

            // A bare user name gets "@" and the fixed server domain appended, so typing a name
            // alone logs in on that server.
            if (!jid.contains("@")) {
                jid = jid + "@service.example";
            }
            // A jid that already had "@" but names another host fails this check and only shows a
            // toast; nothing is stored or connected.
            if (!jid.contains("service.example")) {
                Toast.makeText(this, getString(R.string.Youenteredthewrongaccount), Toast.LENGTH_LONG).show();
            } else {
                // Enters the spinner state only from the idle value 0; a button already in
                // progress is left as is.
                if (loginButton.getProgress() == 0) {
                    loginButton.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                    loginButton.setProgress(50);
                }
                // Port 5222 is the standard XMPP client port, and the enabled, tls, sasl and
                // compression flags are stored as the string "1".
                ContentValues row = new ContentValues();
                row.put("jid", jid);
                row.put("password", password);
                // The resource is a fixed prefix plus resourceSuffix, so sessions from different
                // devices differ.
                row.put("resource", "EldeZo_[3.3.1]_" + resourceSuffix);
                row.put("server", "service.example");
                row.put("port", 5222);
                row.put("enabled", "1");
                row.put("tls", "1");
                row.put("sasl", "1");
                row.put("compression", "1");
                row.put("nick", "");
                Cursor c2 = null;


                    // An enabledJids shorter than two characters means no enabled account. If a
                    // row for this jid still exists, cached users and enabled rows are deleted
                    // before the insert; otherwise the row is inserted and this branch alone calls
                    // connect(jid) before the common connect step below.
                    if (enabledJids.length() < 2) { //not found account

                        c2 = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "jid = ?", new String[]{jid}, null);

                        if (c2 != null && c2.getCount() != 0) {
                            c2.close();

                            getContentResolver().delete(MelodyProvider.USERS_URI, null, null);
                            getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
                            getContentResolver().insert(MelodyProvider.ACCOUNT_URI, row);


                        } else {
                            if (c2 != null)
                                c2.close();
                            getContentResolver().insert(MelodyProvider.ACCOUNT_URI, row);
                            MelodyService.getInstance().connect(jid);
                            MelodyService.addacont=1;
                        }
                    } else { //found account
                        // Switching to a different jid deletes cached users, rooms and templates
                        // before replacing the enabled row; logging in again with the same jid
                        // only replaces the row and keeps that data.
                        if (!enabledJids.equals(jid)) {
                            getContentResolver().delete(MelodyProvider.USERS_URI, null, null);
                            getContentResolver().delete(MelodyProvider.ROOM_URI, null, null);
                            getContentResolver().delete(MelodyProvider.TEMPLATES_URI, null, null);
                            getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
                            getContentResolver().insert(MelodyProvider.ACCOUNT_URI, row);

                        }else {
                            getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
                            getContentResolver().insert(MelodyProvider.ACCOUNT_URI, row);
                        }
                    }

                // Hides the keyboard for both fields, since either may hold focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0, null);

                InputMethodManager imm2 = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(jidEdit.getWindowToken(), 0, null);

                MelodyService.addacont=1;
                // An authenticated service is told to reconnect, any other state to connect.
                if (melodyService.isAuthenticated()) {
                    melodyService.reconnect();
                } else {
                    melodyService.connect();
                }

            }
        }


    }




  /**
   * Shows a registration prompt reusing the set_change_nick layout with the jid field hidden; its
   * positive button closes the dialog and starts GetRegistrationForm for the fixed server, and the
   * close button only dismisses it.
   */
  public void addNickDialog(){

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    final View dialogView = inflater.inflate(R.layout.set_change_nick, (ViewGroup)findViewById(R.id.set_affiliate_dialog));
    final EditText jidEdit = (EditText) dialogView.findViewById(R.id.jid);
    final  TextView title = (TextView) dialogView.findViewById(R.id.title);
    final  TextView reg = (TextView) dialogView.findViewById(R.id.reg);
    title.setText("       التسجيل");
    reg.setVisibility(View.VISIBLE);
    jidEdit.setVisibility(View.GONE);

    builder.setView(dialogView);
    final Button addAccount = (Button) dialogView.findViewById(R.id.positive_button);
      addAccount.setText("تسجيل");
      final Button cancel = (Button) dialogView.findViewById(R.id.close_button);
    // An button to cancel
    final AlertDialog dialog = builder.create();
    // Window animations are set on the created dialog before show so its first appearance already
    // uses them.
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    addAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {


          dialog.cancel();
          new GetRegistrationForm("service.example").execute();
      }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    dialog.show();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.back, menu);

    return true;

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handle item selection
    switch (item.getItemId()) {
      // Both menu items finish the screen whether or not an enabled account exists; the query
      // cursor is then closed when non-null.
      case R.id.home:


        Cursor allAcoount = getContentResolver().query(MelodyProvider.ACCOUNT_URI,null, "enabled = '1'", null, null);
        if(allAcoount!=null && allAcoount.getCount() >=1) {
          finish();



        }else{
       finish();
        }
        if (allAcoount != null)
          allAcoount.close();
        return true;
      case R.id.back:

        Cursor enabledAccounts = getContentResolver().query(MelodyProvider.ACCOUNT_URI,null, "enabled = '1'", null, null);
        if(enabledAccounts!=null && enabledAccounts.getCount() >=1) {
          finish();



        }else{

          finish();
        }
        if (enabledAccounts != null)
          enabledAccounts.close();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
    /**
     * Opens a temporary XMPP connection off the UI thread and starts DataFormActivity on it for
     * account registration.
     */
    private class GetRegistrationForm extends AsyncTask<String, Void, Void> {

        private String server;

        public GetRegistrationForm(String server) {
            this.server = server;
        }

        @Override
        protected Void doInBackground(String... arg0) {

            // Connecting happens in doInBackground because Android does not allow network work on
            // the main thread.
            XMPPConnection connection = new XMPPConnection(server);
            try {
                connection.connect();
            }catch (XMPPException ex) {


                // Toasts need the UI thread, so the failure message is posted there and the task
                // stops without starting the form.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(rxsem.this,"لا يمكن الاتصال بلخادم حاليا",
                                Toast.LENGTH_LONG).show();
                    }
                });

                return null;
            }

            // The connection is stored in the service under "tmp", and the same key goes to
            // DataFormActivity as the account extra, with regnew set to true and jid set to the
            // server.
            MelodyService.getInstance().addConnection("tmp", connection);
            Intent intent = new Intent(rxsem.this, DataFormActivity.class);
            intent.putExtra("account", "tmp");
            intent.putExtra("regnew", true);
            intent.putExtra("jid", server);
            // Request code 10 identifies the registration result when DataFormActivity returns.
            startActivityForResult(intent, REQUEST_REGISTRATION);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }


}
