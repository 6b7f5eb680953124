/*
 * Registers a new account on an XMPP server and then makes it the app's active account. signup()
 * checks the form on the main thread and starts GetRegistrationForm, which connects in the
 * background and stores the connection in MelodyService under the key "tmp". Its onPostExecute
 * calls regstart(), which sends a registration IQ on a worker thread, waits for the matching reply
 * and handles it on the main thread: it replaces the stored account on success or shows the error
 * on the button. Views, the spinner drawable and the activity are kept in static fields so the
 * static callbacks showLoginDone() and showLoginFailed() can reach them, which requires onCreate
 * to have run first.
 */
package com.eldezo.android.jhfss;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.style.Circle;
import com.eldezo.R;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.nawrs.restpas;
import com.eldezo.android.nawrs.rxsem;
import com.eldezo.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Registration;
import other.melody.ejabberd.packet.XMPPError;

public class dsfdsf extends AccountAuthenticatorActivity {


    /**
     * Taken from the singleton when the activity is constructed; NewConect and regstart both use
     * this reference rather than looking it up again.
     */
    private MelodyService service = MelodyService.getInstance();

    private static final String TAG = "dsfdsf";
    /**
     * These static view fields are reassigned on every onCreate, and the static callbacks below
     * read whatever the latest created instance stored.
     */
    private static EditText _nameText;
    private static EditText _passwordText;
    private static EditText _repasswordText;
    private static Button _signupButton;
    private static Button restpass;
    private static Button _loginLink;
    private RelativeLayout relativeLayout;
    private TextView tv;
    private TextView tvx;




    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        ButterKnife.bind(this);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // This is kept statically so showLoginDone() can start MainActivity and finish this screen.
        activity = dsfdsf.this;
        _nameText = (EditText) findViewById(R.id.input_name);
        _passwordText = (EditText) findViewById(R.id.input_password);
        _repasswordText = (EditText) findViewById(R.id.input_repassword);
        _signupButton = (Button) findViewById(R.id.btn_signup);
        restpass = (Button) findViewById(R.id.restpass);
        // Opens the password reset screen and closes this one, so Back does not return here.
        restpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), restpas.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        _loginLink = (Button) findViewById(R.id.link_login);
        // Caps the name at 100 characters while typing; signup() separately requires at least 3.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(100);
        _nameText.setFilters(filterArray);

        _nameText.setLineSpacing(2, 1);

        ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
        Animation logoAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out_animation);
        imgLogo.startAnimation(logoAnim);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.okbutton);

        Animation in_top2 = AnimationUtils.loadAnimation(this, R.anim.in_top2);
        Animation in_top = AnimationUtils.loadAnimation(this, R.anim.in_top);

        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.out_bottom);
        _loginLink.startAnimation(animation);
        _signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                signup();
            }
        });


        // setCompoundDrawables does not size the drawable itself, so the bounds must be set first;
        // the 100x100 spinner sits at the right end of the signup button and only animates once
        // start() is called.
        mCircleDrawable = new Circle();
        mCircleDrawable.setBounds(0, 0, 100, 100);
        mCircleDrawable.setColor(Color.WHITE) ; // WHITE;
        _signupButton.setCompoundDrawables(null,null,mCircleDrawable,null);

        _loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the registration activity
                Intent intent = new Intent(getApplicationContext(), rxsem.class);
                startActivity(intent);

                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        _signupButton.startAnimation(animation);
        relativeLayout.startAnimation(animation2);
        ((InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                _nameText.getWindowToken(), 0, null);
        ((InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                _passwordText.getWindowToken(), 0, null);

    }

    /**
     * Runs the checks in order and returns at the first failure, so only one field shows an error
     * at a time. For example, "ab" fails the length check, while "a b" passes the length check but
     * fails the space check.
     */
    public void signup() {

        String name = _nameText.getText().toString();
        String password = _passwordText.getText().toString();
        String repassword = _repasswordText.getText().toString();

        if (name.isEmpty() || name.length() < 3) {
            _nameText.setError(getString(R.string.Accountnameistooshortminimum));
            return;
        }
        // Rejects '@' among other symbols; regstart builds the address by appending '@' and the
        // host itself, so the name must be only the local part.
        if (name.contains("@") || name.contains("^") || name.contains("&")|| name.contains("%")|| name.contains("$")){
            _nameText.setError(getString(R.string.Donotusestrangesymbols));
            return;

        }
        if (name.contains(" ")){
            _nameText.setError(getString(R.string.Theaccountmustnotcontainanyspace));
            return;

        }

        // Clears any error left from an earlier attempt once the name passes every check.
        _nameText.setError(null);


        // The password needs at least 4 characters, and the repeat must match exactly, since
        // String.equals is case-sensitive.
        if (password.isEmpty() || password.length() < 4) {
            _passwordText.setError(getString(R.string.Passwordcharacters));
            return;
        }
        if (!password.equals(repassword))
        {
            _repasswordText.setError(getString(R.string.Thetwopasswordsdonotmatch));
            return;
        }

        _passwordText.setError(null);

        _repasswordText.setError(null);





        ((InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                _nameText.getWindowToken(), 0, null);
        ((InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                _passwordText.getWindowToken(), 0, null);

        // The spinner starts only after the background task is launched; each failure path in
        // GetRegistrationForm and regstart stops it again.
        new GetRegistrationForm(name, password).execute();
        dsfdsf.mCircleDrawable.start();


    }







    public static void startserver(Context context, String result) {


    }

    /**
     * This is static so the static callbacks showLoginDone() and showLoginFailed() can reach it. It is
     * only assigned in onCreate, so those callbacks need this activity to have been created.
     */
    protected static Circle mCircleDrawable;

    /**
     * Must be called on the main thread, since it changes a view and new Handler() binds to the
     * calling thread's Looper. It shows the result on the button, then after 600 ms opens
     * MainActivity and finishes the stored activity.
     */
    public static void showLoginDone(final Context context, String result) {

        mCircleDrawable.stop();
        _signupButton.setText(result);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);

                activity.finish();


            }}, 600);


    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }
    /**
     * Set in onCreate so the static callbacks can start activities and finish this screen.
     */
    public static Activity activity;
    AlertDialog dialog;
    /**
     * Must be called on the main thread like showLoginDone(). Any result containing "401" is
     * replaced with the localized wrong-password text, so "Error 401" is shown as that message.
     * The label returns to the register text after 1400 ms, and the connection keyed by the typed
     * name is disconnected.
     */
    public static void showLoginFailed(Context context, String result) {
        mCircleDrawable.stop();

        if (result.contains("401")) result   =  MeloDyTalkApp.myGetString(R.string.Thepasswordisincorrect);

        _signupButton.setText(result);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                _signupButton.setText(R.string.new_reg);
            }}, 1400);
        MelodyService.getInstance().disconnect(_nameText.getText().toString());

    }


    /**
     * Connects the service for the given address, then adds a device account of type app_name. If
     * an AccountManager request launched this screen, it returns the account name and type through
     * the response carried in the intent extras.
     */
    private class NewConect extends AsyncTask<String, Void, Void> {
        private String jid;

        public NewConect(String jid) {
            this.jid = jid;
        }

        /**
         * Runs on a background thread because service.connect(jid) may block on the network.
         */
        @Override
        protected Void doInBackground(String... params) {

            service.connect(this.jid);
            try {
                Account mAccount = new Account(this.jid, getString(R.string.app_name));
                // addAccountExplicitly returns false when the account already exists or cannot be
                // added; in that case no result is sent back to the caller.
                boolean success = AccountManager.get(dsfdsf.this).addAccountExplicitly(mAccount, null, null);
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (success) {
                        AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                        Bundle b = new Bundle();
                        b.putString(AccountManager.KEY_ACCOUNT_NAME, this.jid);
                        b.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.app_name));
                        if (response != null) {
                            response.onResult(b);
                        }
                    }
                }
            } catch (SecurityException ex) {
                // addAccountExplicitly throws SecurityException when the calling app does not own
                // the authenticator for this account type; that failure is only logged and the
                // task still completes.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread after the background work ends, whether or not the account
            // was added.
            _signupButton.setText(getString(R.string.Loadinyourcontactinformation));

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _signupButton.setText(getString(R.string.Connectingtoaccount));
        }
    }

    /**
     * onPreExecute shows the connecting label, doInBackground connects, and onPostExecute always
     * calls regstart. After a failed connect no "tmp" connection exists, so regstart sends nothing
     * and just resets the button.
     */
    private class GetRegistrationForm extends AsyncTask<String, Void, Void> {

        private String name;
        private String pass;

        public GetRegistrationForm(String name, String password) {
            this.name = name;
            this.pass = password;
        }

        @Override
        protected Void doInBackground(String... params) {

            // A new connection to the fixed host is made for each attempt; connect() blocks, which
            // is why this runs in doInBackground.
            XMPPConnection connection = new XMPPConnection("service.example");

            try {

                connection.connect();



            } catch (XMPPException e) {
                e.printStackTrace();

                // Toast and Handler need the main thread
                dsfdsf.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(dsfdsf.this, getString(R.string.Unablelater), Toast.LENGTH_LONG).show();
                            dsfdsf.mCircleDrawable.stop();

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    _signupButton.setText(getString(R.string.new_reg));
                                }}, 1400);

                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // A connection that failed is not kept, so regstart() finds none and sends nothing.
                MelodyService.getInstance().connections.remove("tmp");
                return null;
            }
            // Stored under "tmp" so that regstart can find it through
            // service.getConnection("tmp").
            MelodyService.getInstance().addConnection("tmp", connection);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _signupButton.setText(R.string.Connectingtoserver);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the connect attempt, whether it succeeded or failed.
            _signupButton.setText(getString(R.string.Accountisbeingcreated));

            // regstart starts its own thread, because waiting for the reply must not block the
            // main thread.
            regstart(name, pass);
        }
    }

    // Escapes text placed inside the raw registration XML
    private static String escapeXml(String text) {
        // "&" must be replaced first; otherwise the entities added by the later replacements would
        // be escaped a second time. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void regstart(final String name, final String password) {


        // The packet is sent and its reply awaited on this thread; the reply handling is posted
        // through runOnUiThread, so the view updates in this block happen on the main thread.
        new Thread() {
            @Override
            public void run() {
                        // The current time in milliseconds serves as the packet ID; the
                        // PacketIDFilter below uses the same ID, so the collector only accepts the
                        // reply to this request.
                        String id = System.currentTimeMillis() + "";


                        Registration registration = new Registration();
                        registration.setPacketID(id);
                        registration.setType(IQ.Type.SET);
                        registration.setTo("service.example");
                        // Both values are escaped because the fields are added as raw XML; a
                        // password such as a<b would otherwise break the username/password
                        // elements.
                        String info = "<username>" + escapeXml(name) + "</username><password>" + escapeXml(password) + "</password>";
                        registration.addRequiredFieldu(info);
                        final XMPPConnection connection = service.getConnection("tmp");
                        IQ reply = null;

                        if (connection != null) {
                            // The collector is created before sendPacket so that a reply arriving
                            // quickly is not missed.
                            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(id));


                            connection.sendPacket(registration);

                            // Waits up to 5000 ms for the reply; cancel() then removes the
                            // collector from the connection so it stops gathering packets. A null
                            // reply falls through to the label reset further down.
                            reply = (IQ) collector.nextResult(5000);
                            collector.cancel();
                        }
                        // A final copy of the reply is made so the Runnable posted to the main
                        // thread can capture it.
                        final IQ result = reply;
                dsfdsf.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // There are four outcomes: no connection, no reply, a reply that carries
                        // an error, and a reply without an error, which counts as success.
                        if (connection != null) {
                            if (result != null) {
                                XMPPError error = result.getError();
                                if (error != null) {

                                    String out ="";
                                    int code = error.getCode();
                                    String cond = error.getCondition();
                                    String mes = error.getMessage();


                                    // Error code 409 (condition "conflict" from servers that send no
                                    // legacy code) means the name is already taken. Any other
                                    // error shows the server's own message text.
                                    if (code == 409 || "conflict".equals(cond)) out = getString(R.string.Thisnameisalreadyregistered);
                                    else out = mes != null ? mes : cond;

                                    mCircleDrawable.stop();
                                    _signupButton.setText(out);
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            _signupButton.setText(getString(R.string.new_reg));
                                        }}, 1400);


                                } else {

                                    getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
                                    getContentResolver().delete(MelodyProvider.USERS_URI, null, null);
                                    String act_jid = name + "@service.example";
                                    ContentValues row = new ContentValues();
                                    row.put("jid", act_jid);
                                    row.put("password", password);
                                    row.put("resource", "new");
                                    row.put("server", "service.example");
                                    row.put("port", 5222);
                                    row.put("enabled", "1");
                                    row.put("tls", "1");
                                    row.put("sasl", "1");
                                    row.put("compression", "0");
                                    row.put("nick", "");

                                    getContentResolver().insert(MelodyProvider.ACCOUNT_URI, row);

                                    // An authenticated service reconnects, and any other state
                                    // triggers a fresh connect, so the service reads the account
                                    // row that was just inserted.
                                    if (service.isAuthenticated()) service.reconnect();
                                    else service.connect();




                                     // The service is stopped and started again once the new
                                     // account row has been written.
                                     stopService(new Intent(dsfdsf.this,MelodyService.class));
                                     startService(new Intent(dsfdsf.this,MelodyService.class));
                                    MelodyService.addacont = 2;
                                    service.disconnect();

                                }
                            } else {

                                // No reply arrived, so the spinner stops and the register label
                                // comes back without a message.
                                dsfdsf.mCircleDrawable.stop();

                                _signupButton.setText(getString(R.string.new_reg));
                            }
                        } else {
                            // No "tmp" connection exists, for example after a failed connect that
                            // already showed a toast, so only the spinner and the label are reset.
                            dsfdsf.mCircleDrawable.stop();
                            _signupButton.setText(getString(R.string.new_reg));
                        }
                    }
                });
            }
        }.start();
    }




}
