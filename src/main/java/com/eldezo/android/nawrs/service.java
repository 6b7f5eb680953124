/*
 * Shows the user's point balance, sent-message count and chosen message color, and lets them buy
 * point packs through in-app billing or spend points in one of four fixed amounts. onCreate binds
 * the views, reads preferences and starts the BillingProcessor, and onBillingInitialized then
 * caches the three product listings that buyClick shows in a pick dialog. A pick consumes and then
 * purchases the product, and onProductPurchased calls a product-specific MelodyService method and
 * asks for the balance again. Spending sends a chat message with body "settmyz" and the amount as
 * subject. The purchase button is disabled while a purchase is pending, and each billing callback,
 * back press or failed pick enables it again.
 */
package com.eldezo.android.nawrs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.eldezo.R;
import com.eldezo.android.list.MsgListener;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.packet.Version;

public class service  extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * These are public and static so ReloadNikats can reach the balance label without an instance;
     * each onCreate assigns them again.
     */
    public static TextView message;
    public static TextView credits_value_tv;
    private ImageView color_id_image;

    private Button purchase_credits_button;
    private Button color_id_change_button ;
    private MelodyService melodyService;

    private Button mlky ;
    private Button zhby ;
    private Button krstaly ;
    private Button fdy ;

    private Button remove_ad ;

    /**
     * Static, assigned in onCreate from the default shared preferences, and read again in
     * onResume.
     */
    private static SharedPreferences prefs;
    Animation zoomin;



    /**
     * Created in onCreate and released in onDestroy; it stays null before onCreate runs.
     */
    BillingProcessor bp ;

    /**
     * Listing details for the three point products, filled in onBillingInitialized; while one is
     * null, buyClick leaves its dialog label at the layout's text.
     */
    SkuDetails subs1 ;
    SkuDetails subs2 ;
    SkuDetails subs3 ;



    /**
     * Product ids are matched with contains and the branches are tested in order, so the first id
     * found in productId wins, and an unknown id does nothing. Each branch enables the purchase
     * button again, builds a Version IQ with a time-based packet id, registers a collector for
     * that id, calls the MelodyService method for that product and then requests the balance.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        if (productId.contains("nawrs12789nawrs")){

            purchase_credits_button.setEnabled(true);
            Version adswhe = new Version();
            // With currentTimeMillis of 12345 the id becomes "12345nkatsaddnew", so each purchase
            // gets a different id for the collector filter.
            adswhe.setPacketID(System.currentTimeMillis() + "nkatsaddnew");
            adswhe.setType(IQ.Type.GET);
            adswhe.setTo("nkatsaddnew");
            XMPPConnection connection = melodyService.getConnection(MelodyService.accuntsfull);
            connection.createPacketCollector(new PacketIDFilter(adswhe.getPacketID()));
            melodyService.sendError();

            // Sends the balance request so the shown points can follow the purchase.
            ChackNickats();


        }
        else if(productId.contains("nawrs222nawrs")){

            purchase_credits_button.setEnabled(true);
            Version adswhe = new Version();
            adswhe.setPacketID(System.currentTimeMillis() + "nkatsaddnew");
            adswhe.setType(IQ.Type.GET);
            adswhe.setTo("nkatsaddnew");
            XMPPConnection connection = melodyService.getConnection(MelodyService.accuntsfull);
            connection.createPacketCollector(new PacketIDFilter(adswhe.getPacketID()));
            melodyService.sendErrormail();

            ChackNickats();

        }

        else if(productId.contains("nawrs3333nawrs")){
            purchase_credits_button.setEnabled(true);
            Version adswhe = new Version();
            adswhe.setPacketID(System.currentTimeMillis() + "nkatsaddnew");
            adswhe.setType(IQ.Type.GET);
            adswhe.setTo("nkatsaddnew");
            XMPPConnection connection = melodyService.getConnection(MelodyService.accuntsfull);
            connection.createPacketCollector(new PacketIDFilter(adswhe.getPacketID()));
            melodyService.sendErrorlog();

            ChackNickats();

        }

    }

    /**
     * Enables the button again so the user can open the purchase dialog after a restore.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        purchase_credits_button.setEnabled(true);
    }

    /**
     * Any billing error ends the pending purchase, so the button is enabled for a retry.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        purchase_credits_button.setEnabled(true);
    }

    /**
     * Listing lookups must wait for this callback, which the library fires after bp.initialize()
     * in onCreate has finished connecting.
     */
    @Override
    public void onBillingInitialized() {

        purchase_credits_button.setEnabled(true);

        subs1 = bp.getPurchaseListingDetails("nawrs12789nawrs");
        subs2 = bp.getPurchaseListingDetails("nawrs222nawrs");
        subs3 = bp.getPurchaseListingDetails("nawrs3333nawrs");

    }


    private void showToast(String text){

        Toast.makeText(this,text,Toast.LENGTH_LONG).show();

    }



    /**
     * Enables the button before leaving, so it is not left disabled if a purchase dialog was open.
     */
    @Override
    public void onBackPressed() {
        purchase_credits_button.setEnabled(true);

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Shared service instance that supplies the connection for every request this activity
        // sends.
        melodyService = MelodyService.getInstance();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_credits);

        purchase_credits_button = (Button) findViewById(R.id.purchase_credits_button);
        color_id_change_button = (Button) findViewById(R.id.color_id_change_button);

        mlky = (Button) findViewById(R.id.mlky);
        zhby = (Button) findViewById(R.id.zhby);
        krstaly = (Button) findViewById(R.id.krstaly);
        fdy = (Button) findViewById(R.id.fdy);


        credits_value_tv = (TextView) findViewById(R.id.credits_value_tv);
        message=(TextView) findViewById(R.id.message);
        color_id_image = (ImageView) findViewById(R.id.color_id_image);

        // Shows the balance as a number followed by " Points", for example 4500 becomes "4500
        // Points".
        credits_value_tv.setText(MsgListener.Nkat + " Points");

        // The activity is both the context and the IBillingHandler, so the billing callbacks above
        // receive the results; initialize must follow the constructor.
        bp = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", this);
        bp.initialize();


        // Reads the count stored under "svd_posqzsd", or 0 when it has never been saved.
        message.setText(getString(R.string.Numberofmessagesyouhavesent) + prefs.getInt("svd_posqzsd",0));
        // Loaded once and shared by all three product images in the purchase dialog.
        zoomin = AnimationUtils.loadAnimation(this, R.anim.zoominx);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, including after the purchase flow or the color
        // picker, so the balance is requested again.
        ChackNickats();

        // The default "@" means no color was chosen; any stored value that contains "@" also gets
        // the black background.
        String colorid = prefs.getString("msgcolornew", "@");

        // The checks are separate ifs, not else-if, so a value holding several keywords ends with
        // the last match, for example "bluegray" ends as grey_hard.
        if (!colorid.contains("@")) {

            if (colorid.contains("blue")) {
                color_id_image.setBackgroundResource(R.color.blue3);
            }
            if (colorid.contains("green")) {
                color_id_image.setBackgroundResource(R.color.button_green);
            }
            if (colorid.contains("red")) {
                color_id_image.setBackgroundResource(R.color.button_red);
            }
            if (colorid.contains("orang")) {
                color_id_image.setBackgroundResource(R.color.blue);
            }
            if (colorid.contains("gray")){
                color_id_image.setBackgroundResource(R.color.grey_hard);
            }
            if (colorid.contains("zhr")){
                color_id_image.setBackgroundResource(R.color.blue2);
            }
        } else {
            color_id_image.setBackgroundResource(R.color.black);
        }
    }

    /**
     * Sends a chat message with body "nkats" only when a connection exists and it reports a user;
     * otherwise it returns without notice.
     */
    private void ChackNickats() {

        XMPPConnection mService = melodyService.getConnection(MelodyService.accuntsfull);
        Message message = new Message("server.example", Message.Type.chat);
        {
            if (mService != null) {
                message.setBody("nkats");
                if (mService != null && mService.getUser() != null){
                    mService.sendPacket(message);
                }
            }
        }
    }

    /**
     * Static so it can be called without an instance; the null check covers calls made before any
     * onCreate has set the label.
     */
    public static void ReloadNikats() {
        if(credits_value_tv != null)
            credits_value_tv.setText(MsgListener.Nkat + " Points");
    }



    /**
     * Compares the clicked view with each stored button in separate ifs, so one click can run
     * every branch it matches.
     */
    public void buyClick(View view) {
        if (view == purchase_credits_button) {

            // Disabled so a second dialog cannot open; billing callbacks, back press and a pick
            // made while not connected enable it again.
            purchase_credits_button.setEnabled(false);


            // Captured once when the dialog opens, so each pick checks this snapshot rather than
            // the connection at click time.
            final XMPPConnection mService = melodyService.getConnection(MelodyService.accuntsfull);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View dialogView = inflater.inflate(R.layout.points_product_list_item, null);
            builder.setView(dialogView);
            final Button button1 = (Button) dialogView.findViewById(R.id.button1);
            final Button button2 = (Button) dialogView.findViewById(R.id.button2);
            final Button button3 = (Button) dialogView.findViewById(R.id.button3);
            final TextView points_product_details_1 = (TextView) dialogView.findViewById(R.id.points_product_details_1);
            final TextView points_product_details_2 = (TextView) dialogView.findViewById(R.id.points_product_details_2);
            final TextView points_product_details_3 = (TextView) dialogView.findViewById(R.id.points_product_details_3);
            final ImageView imageiteme1 = (ImageView) dialogView.findViewById(R.id.imageiteme1);
            final ImageView imageiteme2 = (ImageView) dialogView.findViewById(R.id.imageiteme2);
            final ImageView imageiteme3 = (ImageView) dialogView.findViewById(R.id.imageiteme3);
            final AlertDialog dialog = builder.create();


            // The window animation is set on the attributes before show so the dialog opens with
            // it.
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.windowAnimations = R.style.DialogAnimation_2;

            // Example label: "3000 points / " followed by the store price text.
            if (subs1 != null)
                points_product_details_1.setText("3000 points / " + subs1.priceText);

            if (subs2 != null)
                points_product_details_2.setText("6000 points / " + subs2.priceText);
            if (subs3 != null)
                points_product_details_3.setText("10000 points / " + subs3.priceText);

            imageiteme1.setAnimation(zoomin);
            imageiteme2.setAnimation(zoomin);
            imageiteme3.setAnimation(zoomin);

            // Each pick consumes the product first, since a managed product that is still owned
            // cannot be bought again, and then starts the purchase flow, whose result arrives
            // through onActivityResult and onProductPurchased.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        bp.consumePurchase("nawrs12789nawrs");
                        bp.purchase(service.this, "nawrs12789nawrs");
                    } else {

                        showToast(getString(R.string.Youmustbeconnectedtothepplicationtopurchasepoints));

                        purchase_credits_button.setEnabled(true);
                    }
                    // The dialog closes on every path, whether the purchase started or was
                    // refused.
                    dialog.cancel();
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        bp.consumePurchase("nawrs222nawrs");
                        bp.purchase(service.this, "nawrs222nawrs");
                    } else {

                        showToast(getString(R.string.Youmustbeconnectedtothepplicationtopurchasepoints));
                        purchase_credits_button.setEnabled(true);
                    }
                    dialog.cancel();
                }
            });

            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        bp.consumePurchase("nawrs3333nawrs");
                        bp.purchase(service.this, "nawrs3333nawrs");
                    } else {

                        showToast(getString(R.string.Youmustbeconnectedtothepplicationtopurchasepoints));
                        purchase_credits_button.setEnabled(true);
                    }
                    dialog.cancel();
                }
            });

            dialog.show();
        }
        if (view == color_id_change_button) {
            Intent intt= new Intent(this, GoogleAdscolor.class);
            // Request code 11 is not claimed by bp in onActivityResult, so that result goes to the
            // superclass.
            startActivityForResult(intt, 11);
        }
        if (view == remove_ad) {

            bp.consumePurchase("remove_ad_migchat");
            bp.purchase(service.this, "remove_ad_migchat");
        }
        // The four spend buttons cost 100000, 70000, 50000 and 30000 points.
        if (view == mlky) {

            StartChange(100000);

        }
        if (view == zhby) {

            StartChange(70000);

        }
        if (view == krstaly) {

            StartChange(50000);

        }
        if (view == fdy) {

            StartChange(30000);

        }



    }

    /**
     * A balance equal to the cost passes. For example, with 60000 points the 50000 spend is sent,
     * while the 70000 spend shows the low-credit dialog.
     */
    private void StartChange(final int nymbmernikcaht) {

        if (Integer.valueOf(MsgListener.Nkat) >= nymbmernikcaht) {

            OkChanged(nymbmernikcaht);


        } else {

            // The second set of button calls replaces the first; both listeners are empty, so
            // either button only closes the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(getString(R.string.Lowcredit))
                    .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(getString(R.string.Buypoints), null)
                    .setNegativeButton (getString(R.string.cancel_a), null)
                    .setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }})
                    .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }})
                    .show();

        }
    }

    /**
     * Sends "settmyz" with the amount as subject, for example subject "30000". The success toast
     * means only that the packet was sent; the balance label is not changed here. With no
     * connection no toast appears.
     */
    private void OkChanged(final int nymbmernikcaht) {

        XMPPConnection mService = melodyService.getConnection(MelodyService.accuntsfull);
        Message message = new Message("server.example", Message.Type.chat);
        {
            if (mService != null) {
                message.setBody("settmyz");
                message.setSubject(nymbmernikcaht + "");

                if (mService != null && mService.getUser() != null) {
                    mService.sendPacket(message);
                    showToast(nymbmernikcaht + getString(R.string.Excellencehasbeensuccessfullybooked));
                } else {
                    showToast(getString(R.string.Tryagainlater));
                }

            }
        }
    }


    /**
     * bp gets the first chance at every result; results it does not claim, such as the color
     * picker's code 11, go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Pass on the activity result to the helper for handling
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onDestroy() {
        // The null check covers an onCreate that failed before bp was created; release frees the
        // billing processor's resources before the activity is destroyed.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

}
