/*
 * Shows and edits the signed-in account's profile: on create it binds the views, fills the
 * presence spinner and starts GetRegistrationForm, which loads the account's vCard off the UI
 * thread and copies it and stored preferences into the screen. Taps on rows reach buyClick, whose
 * dialogs change only the on-screen TextViews. A picked image goes through onActivityResult,
 * setScaledBitmap and setAvatarWithBitmap, which leaves JPEG bytes in bytesx. Nothing reaches the
 * server until the statuszx menu item, which sends presence, stores preferences, and on a
 * background thread copies the fields and bytesx into the loaded vCard before saving it. The
 * vCard, bytesx and the static birthday view are the state these paths share.
 */
package com.eldezo.android.MemberAdapter.profail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Chats.Block;
import com.eldezo.android.Chats.Tools;
import com.eldezo.android.Constants;
import com.eldezo.android.Pictures;
import com.eldezo.android.adp.BlockUsersAdapter;
import com.eldezo.android.nawrs.Country;
import com.eldezo.android.nawrs.DataFormActivity;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.nawrs.MySpinnerAdapter;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.eldezo.android.vrvbnm.img;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.packet.VCard;

public class ProfailActivitynew  extends AppCompatActivity {
    /**
     * Default preferences; onPostExecute reads currentStatus, nutmsgz and currentSelection from
     * here.
     */
    SharedPreferences prefs;
    /**
     * Block list store; showblocked deletes a contact's "jid_" entry from it when that contact is
     * unblocked.
     */
    public static SharedPreferences pref;
    /**
     * Raw image bytes, either from the loaded vCard avatar or from the picked file, before any
     * scaling.
     */
    private byte[] bytes = null;
    /**
     * JPEG of the 170x170 avatar made by setAvatarWithBitmap; it is set only after a new image is
     * picked, and the save thread uploads it only when non-null.
     */
    private byte[] bytesx = null;

    TextView profile_settings_username ;
    TextView profile_settings_name_value;
    TextView profile_settings_country_value;
    /**
     * Static so the static DatePickerDialogTheme3 can write the chosen date into it; it holds the
     * view of the most recently created instance of this activity.
     */
    static TextView profile_settings_birthday_value;
    TextView profile_settings_status_message_value;
    TextView profile_settings_gender_value;
    TextView profile_settings_mail_value;
    Switch profile_settings_allow_pm_switch;
    private LinearLayout profile_settings_status_row;
    private LinearLayout profile_settings_country_row;
    private LinearLayout profile_settings_showblockedd;
    private LinearLayout profile_settings_mail;
    private LinearLayout profile_settings_password_row;
    private LinearLayout profile_settings_gender_row;
    private LinearLayout profile_settings_allow_background;
    private LinearLayout profile_settings_name_row;
    private LinearLayout profile_settings_birthday_row;


    private String attachPath;
    Spinner spinner;
    ImageView avatar_change_button;
    img profile_picture_view;
    MySpinnerAdapter _mySpinnerAdapter;

    private static ProgressDialog progressDialog;
    /**
     * Loaded in doInBackground and null if that load threw; the save thread edits and saves this
     * same object.
     */
    private VCard vCard;
    private MelodyService service;
    /**
     * Opens a dialog that lists blocked contacts through BlockUsersAdapter; only the positive
     * button acts, removing every entry whose isChecked() is true from
     * Global.contactListenerblock.
     */
    public void showblocked() {



        final BlockUsersAdapter adapter = new BlockUsersAdapter(this);
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(R.string.list_blocke);
        alt_bld.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {




            }

        });
        alt_bld.setAdapter(adapter, new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {


            }

        });






        alt_bld.setPositiveButton( getString(R.string.Removeselected), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // backwards, as removing an entry shifts the ones after it
                for (int i = Global.contactListenerblock.mContactList.size() - 1;
                     i >= 0; i--) {
                    if   ( Global.contactListenerblock.mContactList.get(i).isChecked()){

                        Set<String> keys = pref.getAll().keySet();
                        for (String key : keys) {

                            SharedPreferences.Editor  editor = pref.edit();
                            // Block entries in pref are keyed "jid_" followed by the contact's
                            // jid; apply() writes the change to disk asynchronously.
                            editor.remove( "jid_"+  Global.contactListenerblock.mContactList.get(i).jid);
                            editor.apply();


                        }
                        String jid =Global.contactListenerblock.mContactList.get(i).jid;

                        // removeContact takes the Block object, so it is looked up by jid first.
                        Block blocked =Global.contactListenerblock.getContact(jid);
                        Global.contactListenerblock.removeContact(blocked);




                    }
                }


            }

        });
        AlertDialog alert = alt_bld.create();


        alert.show();




    }
    /**
     * prefs and service are set before GetRegistrationForm starts, because its background step
     * uses service and onPostExecute reads prefs.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pref = getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        service = MelodyService.getInstance();

        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(MeloDyTalkApp.myGetString(R.string.Edit_profile));
        profile_picture_view = (img) findViewById(R.id.profile_picture_view);
        avatar_change_button = (ImageView) findViewById(R.id.avatar_change_button);


        profile_settings_username = (TextView) findViewById(R.id.profile_settings_username);
        profile_settings_name_value = (TextView) findViewById(R.id.profile_settings_name_value);
        profile_settings_country_value = (TextView) findViewById(R.id.profile_settings_country_value);
        profile_settings_birthday_value = (TextView) findViewById(R.id.profile_settings_birthday_value);
        profile_settings_status_message_value = (TextView) findViewById(R.id.profile_settings_status_message_value);
        profile_settings_gender_value = (TextView) findViewById(R.id.profile_settings_gender_value);
        profile_settings_mail_value = (TextView) findViewById(R.id.profile_settings_mail_value);


        profile_settings_allow_pm_switch = (Switch) findViewById(R.id.profile_settings_allow_pm_switch);
        profile_settings_status_row = (LinearLayout) findViewById(R.id.profile_settings_status_row);
        profile_settings_country_row = (LinearLayout) findViewById(R.id.profile_settings_country_row);
        profile_settings_showblockedd = (LinearLayout) findViewById(R.id.profile_settings_showblockedd);
        profile_settings_mail = (LinearLayout) findViewById(R.id.profile_settings_mail);
        profile_settings_password_row = (LinearLayout) findViewById(R.id.profile_settings_password_row);
        profile_settings_gender_row = (LinearLayout) findViewById(R.id.profile_settings_gender_row);
        profile_settings_allow_background = (LinearLayout) findViewById(R.id.profile_settings_allow_background);

        profile_settings_name_row = (LinearLayout) findViewById(R.id.profile_settings_name_row);
        profile_settings_birthday_row = (LinearLayout) findViewById(R.id.profile_settings_birthday_row);
        spinner = (Spinner) findViewById(R.id.statuss);
        // getMode's result is not stored, so choosing a mode here only changes the spinner; it is
        // read back from the spinner when the profile is saved.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // The allow switch uses the shared handler field, which is already built because field
        // initialisers run before onCreate.
        profile_settings_allow_pm_switch.setOnClickListener(handler);
        String accfull = MelodyService.accuntsfull;
        // The account is a full JID; the text before the first '@' is shown as the username, e.g.
        // "ann@host" shows "ann", and with no '@' the whole string is shown.
        String[] sp = accfull.split("\\@");
        profile_settings_username.setText(sp[0]);
        ArrayList<Country> _list = new ArrayList<Country>();
        //setting lists according the Modes
        _list.add(new Country(getString(R.string.online), android.R.drawable.presence_online));
        _list.add(new Country(getString(R.string.away), android.R.drawable.presence_away) );
        _list.add(new Country(getString(R.string.not_available), R.drawable.ic_status_xa_18dp));
        _list.add(new Country(getString(R.string.do_not_disturb), android.R.drawable.presence_busy));
        _list.add(new Country(getString(R.string.Available), R.drawable.ic_status_chat_18dp));

        //Spinner
        _mySpinnerAdapter = new MySpinnerAdapter(getApplicationContext(), _list);
        spinner.setDrawingCacheBackgroundColor(Color.WHITE);
        spinner.setAdapter(_mySpinnerAdapter);
        // Started last so the views and spinner adapter exist before onPostExecute writes into
        // them and calls setSelection.
        new GetRegistrationForm().execute();
    }
    /**
     * Mirrors the switch state into the "nutmsgz" preference, the key that onPostExecute reads
     * from prefs to set the switch on the next load.
     */
    View.OnClickListener handler = new View.OnClickListener(){
        public void onClick(View v) {

            if(v == profile_settings_allow_pm_switch) {
                if (!profile_settings_allow_pm_switch.isChecked()) {


                    service.setPreference("nutmsgz", false);

                }
                else{



                    service.setPreference("nutmsgz", true);

                }
            }


        }
    };
    /**
     * Dispatches on which view was tapped, comparing it by identity with each row field. Every
     * edit dialog here changes only a TextView; the values are sent to the server only when the
     * statuszx menu item saves them.
     */
    public void buyClick(View view) {
        if(view== profile_settings_status_row){



            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            // Inflated with a null parent because the dialog, not the activity, will host this
            // layout.
            View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
            builder.setView(dialogLayout);
            final EditText edt = (EditText) dialogLayout.findViewById(R.id.edit1);




            builder
                    .setTitle( R.string.Status_text).setPositiveButton( getString(R.string.ok_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {


                    // This text is later sent as the presence status and stored as currentStatus.
                    profile_settings_status_message_value.setText(edt.getText().toString());

                }

            }).setNegativeButton( getString(R.string.cancel_a),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog1 = builder.create();


            alertDialog1.show();
        }
        /////////////////////////////////////////////////////////////////////////////////////

        if(view== profile_settings_name_row){



            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
            builder.setView(dialogLayout);
            final EditText edt = (EditText) dialogLayout.findViewById(R.id.edit1);


            builder
                    .setTitle( R.string.name).setPositiveButton( getString(R.string.ok_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {


                    // Saved later as the vCard nickname when longer than one character.
                    profile_settings_name_value.setText(edt.getText().toString());



                }

            }).setNegativeButton( getString(R.string.cancel_a),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog1 = builder.create();


            alertDialog1.show();
        }
        //////////////////////////////////////////////////////////////////////////////////////////////////
        if(view== profile_settings_birthday_row){

            // Reuses the one DatePickerDialogTheme3 instance held in dialogfragment.
            dialogfragment.show(getFragmentManager() , "Theme 3");

        }
        if(view== profile_settings_gender_row){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);


            LayoutInflater layoutInflaterAndroid = getLayoutInflater();
            View mView = layoutInflaterAndroid.inflate(R.layout.changecolor, (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));

            alert.setView(mView);


            RadioButton z1 = (RadioButton) mView.findViewById(R.id.z1);
            RadioButton z2 = (RadioButton) mView.findViewById(R.id.z2);
            // The dialog is created before the radio listeners are set, so each listener can
            // dismiss it after choosing.
            final AlertDialog dialog = alert.create();

            z1.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {

                    // The gender text is stored in the vCard organization field on save and read
                    // back from getOrganization on load.
                    profile_settings_gender_value.setText(R.string.Male);

                    dialog.dismiss();
                }
            });

            z2.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    profile_settings_gender_value.setText(R.string.female);

                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        if(view== profile_settings_country_row){



            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
            builder.setView(dialogLayout);
            final EditText edt = (EditText) dialogLayout.findViewById(R.id.edit1);


            builder
                    .setTitle( R.string.Country).setPositiveButton( getString(R.string.ok_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {


                    // Saved later as the home address CTRY field.
                    profile_settings_country_value.setText(edt.getText().toString());



                }

            }).setNegativeButton( getString(R.string.cancel_a),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog1 = builder.create();


            alertDialog1.show();
        }
        // Opens DataFormActivity with the account, a target jid and an ad-hoc command node; "name"
        // is passed as an int resource id, not as text.
        if(view== profile_settings_password_row){
            Intent openRegistrationForm = new Intent(ProfailActivitynew.this, DataFormActivity.class);
            openRegistrationForm.putExtra("account", MelodyService.accuntsfull);
            openRegistrationForm.putExtra("comndx", true);
            openRegistrationForm.putExtra("jid", "xmpp-server.example");
            openRegistrationForm.putExtra("name", R.string.change_Password);
            openRegistrationForm.putExtra("node", "http://jabber.org/protocol/admin#repassword");
            startActivity(openRegistrationForm);


        }
        if(view== avatar_change_button ){




            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType( "image/*");

            Intent chooser = Intent.createChooser(intent, null);
            startActivityForResult(chooser,PICK_FROM_GALLERY);
        }
        if(view==profile_settings_showblockedd){
            showblocked();

        }

        if(view== profile_settings_mail){



            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
            builder.setView(dialogLayout);
            final EditText edt = (EditText) dialogLayout.findViewById(R.id.edit1);


            builder
                    .setTitle( R.string.email_text).setPositiveButton( getString(R.string.ok_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {


                    // Saved later as the home email.
                    profile_settings_mail_value.setText(edt.getText().toString());
                }

            }).setNegativeButton( getString(R.string.cancel_a),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog1 = builder.create();


            alertDialog1.show();
        }



    }




    /**
     * Loads the account's vCard in the background and fills the profile fields with it.
     */
    private class GetRegistrationForm extends AsyncTask<String, Void, Void> {

        public GetRegistrationForm() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before loading starts; onPostExecute dismisses it whether
            // or not the load worked.
            progressDialog = new ProgressDialog(ProfailActivitynew.this,R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            // A vCard that fails to load is dropped, so the fields stay empty and a save cannot
            // overwrite the server's vCard with an empty one. The progress dialog is still
            // dismissed in onPostExecute.
            vCard = new VCard();

            try {
                // Loads the vCard of the account's own full JID over that account's connection;
                // this network call is why it runs in doInBackground.
                vCard.load(service.getConnection(MelodyService.accuntsfull),MelodyService.accuntsfull);

            } catch (Exception e) {
                vCard = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The status and the allow switch come from local preferences, not from the vCard.
            profile_settings_status_message_value.setText(prefs.getString("currentStatus",""));

            boolean nutmsgz = prefs.getBoolean("nutmsgz",false);
            if(nutmsgz){
                profile_settings_allow_pm_switch.setChecked(true);

            }else{
                profile_settings_allow_pm_switch.setChecked(false);

            }

            // currentSelection is written when the profile is saved; the default 0 selects online.
            int currentMode = prefs.getInt("currentSelection", 0);
            spinner.setSelection(currentMode);
              // With no vCard the fields keep whatever the layout shows, so the save thread later
              // has nothing to update.
              if(vCard!=null) {
                profile_settings_name_value.setText(vCard.getNickName());
                profile_settings_birthday_value.setText( vCard.getField("BDAY"));
                profile_settings_gender_value.setText(vCard.getOrganization());
                profile_settings_mail_value.setText( vCard.getEmailHome());
                profile_settings_country_value.setText( vCard.getAddressHomex());
                bytes = vCard.getAvatar();

                if(bytes!=null) {
                    // Displays the server avatar without setting bytesx, so an unchanged avatar is
                    // not uploaded again on save.
                    setScaledBitmapx(bytes);


                }

                  }



            progressDialog.dismiss();


        }


    }








    /**
     * Request code for the image pick; it only needs to match between startActivityForResult and
     * this check.
     */
    final static private int PICK_FROM_GALLERY = 65;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick normally returns null data or a null URI, and both leave the screen
        // unchanged.
        if (requestCode == PICK_FROM_GALLERY && data != null && data != null ) {
            if(data.getData()==null){
                return;
            }
            Uri imageUri = data.getData();
            // Tools.compressImage is given the file path resolved from the URI; its result is kept
            // in attachPath.
            attachPath = Tools.compressImage(Tools.getPath(this, imageUri), this);



            try {

                FileInputStream fis = null;
                // Reads the picked content through the content resolver into bytes, sizing the
                // array from available(); an IOException skips the preview and the avatar update.
                fis = getContentResolver().openAssetFileDescriptor(imageUri, "r").createInputStream();
                bytes = new byte[fis.available()];
                fis.read(bytes);
                if(bytes.length > 0){

                    setScaledBitmap(bytes);

                }
                fis.close();

            } catch (IOException e) {
            }
        }

    }


    /**
     * Decodes in two passes: the first reads only the bounds so Pictures.calculateInSampleSize can
     * pick a sample factor for the screen size, the second decodes at that factor. The image is
     * shown, its original bytes are cached under Constants.PATH named by the full JID, and
     * setAvatarWithBitmap then builds the upload bytes.
     */
    private void setScaledBitmap(byte[] bitmapBytes) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int maxWidth = dm.widthPixels;int maxHeight = dm.heightPixels;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapBytes, 0,bitmapBytes.length, options);

        // Calculate inSampleSize
        options.inSampleSize = Pictures.calculateInSampleSize(options, maxWidth,maxHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeByteArray(bitmapBytes, 0,
                bitmapBytes.length, options);

        if (image != null) {
            if (image.getWidth() > maxWidth) {
                int imgHeight = image.getHeight();
                image = Bitmap.createScaledBitmap(image,maxWidth, maxWidth, true);



            } else {
                // Images no wider than the screen are scaled up by display density, e.g. 100x80 at
                // density 2.0 becomes 200x160.
                final float densityMultiplier = this.getResources().getDisplayMetrics().density;
                int w = (int) (image.getWidth() * densityMultiplier);
                int h = (int) (image.getHeight() * densityMultiplier);
                image = Bitmap.createScaledBitmap(image, w, h, true);
            }
            try {
                profile_picture_view.setImageBitmap(image);
            }catch (NullPointerException e) {
                e.printStackTrace();
            }

            try {
                File f = new File(Constants.PATH);
                f.mkdirs();
                FileOutputStream fOut ;
                // The cache file is named by the account's full JID, so each pick overwrites the
                // previous one; write failures are ignored.
                fOut = new FileOutputStream(Constants.PATH+ "/"+MelodyService.accuntsfull);
                fOut.write(bitmapBytes);
                fOut.close();
            } catch (Exception e) {

            }

        }
        // Called even when decoding failed; a null image then sets bytesx to null, so the save
        // keeps the server avatar.
        setAvatarWithBitmap(image);


    }
    /**
     * Turns any bitmap into a 170x170 JPEG in bytesx. It first stretches the bitmap to a size x
     * size square, where size is 170 times the long-to-short ratio and so at least 170, then takes
     * the central 170x170 crop.
     */
    public void setAvatarWithBitmap(Bitmap avatarBitmap) {

        if (avatarBitmap != null) {


            int width = avatarBitmap.getWidth();
            int height = avatarBitmap.getHeight();
            // The ratio of the longer side to the shorter: 340x170 gives 2 and 300x200 gives 1.5.
            double ratio = (double) Math.max(width,height) / Math.min(width,height);

            // square of side 170 times the aspect ratio
            int size = (int) Math.ceil(170 * ratio);

            // Both sides are set to size, so the result is always square; 300x200 has ratio 1.5
            // and becomes 255x255.
            avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, size, size, false);

            // Only non-square ratios reach here. For a 340x340 square, x = y = (340 - 170) / 2 = 85,
            // so the 170x170 crop is taken from the centre.
            if (avatarBitmap != null && ratio != 1f) {
                int originWidth = avatarBitmap.getWidth();
                int originHeight = avatarBitmap.getHeight();

                int newWidth = 170;
                int newHeight = 170;

                // Since size is at least 170 both offsets are centred: for 255x255, x = y = (255 -
                // 170) / 2 = 42, and the crop is always 170x170.
                int x =  newWidth < originWidth ? ( originWidth - newWidth )  / 2 : 0;
                int y =  newHeight < originHeight  ?  ( originHeight - newHeight )  / 2 : 0;

                newWidth = newWidth < originWidth ? newWidth : originWidth;
                newHeight = newHeight < originHeight ? newHeight : originHeight;

                avatarBitmap = Bitmap.createBitmap(avatarBitmap, x, y, newWidth, newHeight );

            }

        }

        byte[] avatarBytes = null;

        if (avatarBitmap != null) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // compress returns false on failure, leaving avatarBytes null so bytesx is cleared.
            if (avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {

                avatarBytes = stream.toByteArray();

            }

            try {

                stream.close();

            } catch (Throwable e) {}

        }
        this.bytesx= avatarBytes;


    }
    /**
     * Same decode, scale and cache steps as setScaledBitmap, used for the avatar loaded from the
     * vCard; it leaves bytesx alone, so that avatar is not uploaded again.
     */
    private void setScaledBitmapx(byte[] bitmapBytes) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int maxWidth = dm.widthPixels;int maxHeight = dm.heightPixels;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapBytes, 0,bitmapBytes.length, options);

        // Calculate inSampleSize
        options.inSampleSize = Pictures.calculateInSampleSize(options, maxWidth,maxHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeByteArray(bitmapBytes, 0,
                bitmapBytes.length, options);

        if (image != null) {
            if (image.getWidth() > maxWidth) {
                int imgHeight = image.getHeight();
                image = Bitmap.createScaledBitmap(image,maxWidth, maxWidth, true);



            } else {
                final float densityMultiplier = this.getResources().getDisplayMetrics().density;
                int w = (int) (image.getWidth() * densityMultiplier);
                int h = (int) (image.getHeight() * densityMultiplier);
                image = Bitmap.createScaledBitmap(image, w, h, true);
            }
            // Runs from onPostExecute on the UI thread, where the view can be set directly.
            profile_picture_view.setImageBitmap(image);

            try {
                File f = new File(Constants.PATH);
                f.mkdirs();
                FileOutputStream fOut ;
                fOut = new FileOutputStream(Constants.PATH+ "/"+MelodyService.accuntsfull);
                fOut.write(bitmapBytes);
                fOut.close();
            } catch (Exception e) {

            }

        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.backz, menu);
        return true;
    }

    /**
     * home closes the screen; statuszx sends presence, stores the presence preferences, saves the
     * vCard on a background thread and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.home:
                finish();
                returnValue = true;
                break;
            case R.id.statuszx:
                String status = profile_settings_status_message_value.getText().toString();
                int position =   spinner.getSelectedItemPosition();
                // Maps the spinner position to an XMPP mode, e.g. position 2 gives "xa".
                String mode = getPresenceMode(position);
                service.sendPresence(MelodyService.accuntsfull, status,mode, 0);
                service.setPreference("currentSelection", position);
                service.setPreference("currentMode", mode);
                service.setPreference("currentStatus", status);
                // Keeps the latest status per mode under keys like "lastStatusaway".
                service.setPreference("lastStatus" + mode, status);
                // The vCard save is network work and so runs off the UI thread.
                Thread thread1 = new Thread() {
                    @Override
                    public void run() {
                        try {
                            try {

                                // Fields of zero or one character leave the vCard value as loaded,
                                // e.g. a one-letter name is not saved.
                                if (profile_settings_name_value.getText().length() > 1) {
                                    vCard.setNickName(profile_settings_name_value.getText().toString());
                                }
                                if (profile_settings_birthday_value.getText().length() > 1) {
                                    vCard.setField("BDAY", profile_settings_birthday_value.getText().toString());
                                }
                                if (profile_settings_gender_value.getText().length() > 1) {

                                    vCard.setOrganization(profile_settings_gender_value.getText().toString());
                                }

                                if (profile_settings_mail_value.getText().length() > 1) {
                                    vCard.setEmailHome(profile_settings_mail_value.getText().toString());
                                }
                                if (profile_settings_country_value.getText().length() > 1) {
                                    vCard.setAddressFieldHome("CTRY",profile_settings_country_value.getText().toString());
                                }
                                // The avatar is replaced only when an image was picked and
                                // converted in this session.
                                if (bytesx != null) {
                                    vCard.setAvatar(bytesx);
                                }

                                // Marks the packet as an IQ set so save writes the vCard rather
                                // than querying it.
                                vCard.setType(IQ.Type.SET);


                                vCard.save(service.getConnection(MelodyService.accuntsfull));


                            } catch (XMPPException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();

                        }
                    }
                };
                thread1.start();

                // The screen closes at once without waiting for the save; the thread keeps its own
                // reference to the views and vCard.
                finish();

                returnValue = true;
                break;
            default:
                break;
        }

        return returnValue;
    }


    // String form of the resource id of the mode label at the given spinner position
    private static String getMode(int position) {
        // Positions outside 0 to 5 return null.
        String currentMode = null;
        switch (position) {
            case 0:
                currentMode = String.valueOf(R.string.online);
                break;
            case 1:
                currentMode = String.valueOf(R.string.away);
                break;
            case 2:
                currentMode =  String.valueOf(R.string.not_available);
                break;
            case 3:
                currentMode =  String.valueOf(R.string.do_not_disturb);
                break;
            case 4:
                currentMode =  String.valueOf(R.string.Available);
                break;
            case 5:
                currentMode =  String.valueOf(R.string.ofline);
                break;
        }
        return currentMode;
    }
    // XMPP presence mode for the given spinner position
    private static String getPresenceMode(int position) {
        // Positions outside 0 to 5 return null; position 5, unavailable, has no row in the
        // five-row spinner.
        String currentMode = null;
        switch (position) {
            case 0:
                currentMode = "available";
                break;
            case 1:
                currentMode = "away";
                break;
            case 2:
                currentMode = "xa";
                break;
            case 3:
                currentMode = "dnd";
                break;
            case 4:
                currentMode = "chat";
                break;
            case 5:
                currentMode = "unavailable";
                break;
        }
        return currentMode;
    }

    /**
     * One fragment per activity, shown again each time the birthday row is tapped.
     */
    DialogFragment dialogfragment = new DatePickerDialogTheme3();


    /**
     * Date picker opened on today's date; it writes the picked date into the static birthday view,
     * whose text is saved as the vCard BDAY field.
     */
    public static class DatePickerDialogTheme3 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The activity is both the dialog's context and, through this fragment, the target of
            // onDateSet.
            return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Months arrive zero-based, hence month + 1; 5 March 2001 is shown as "5:3:2001".
            profile_settings_birthday_value.setText(    day + ":" +(month+1) + ":" + year);


        }
    }
}
