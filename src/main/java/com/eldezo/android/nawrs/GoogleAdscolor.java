/*
 * Lets the user pick a colour by pressing one of several buttons and records that choice with an
 * expiry date. The buyClick handler maps the pressed button to a colour name in the color field,
 * then calls StartChange, which only calls OkChanged. OkChanged computes the date one calendar
 * month after today and looks up the XMPP connection for MelodyService.accuntsfull. It saves
 * "colour/date" as a service preference only when that connection has a logged-in user. onCreate
 * must run first, because it fetches the MelodyService singleton and binds the buttons that
 * buyClick compares against.
 */
package com.eldezo.android.nawrs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.eldezo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;

public class GoogleAdscolor extends AppCompatActivity {

	private LinearLayout color_red;
	private LinearLayout color_blue;
	private LinearLayout color_green;
	private LinearLayout color_orang;
	private LinearLayout color_gray;
	private LinearLayout color_zhr;
	private Button color_id_red;
	private Button color_id_blue;
	private Button color_id_green;
	private Button color_id_orang;
	private Button color_id_gray;
	private Button color_id_zhr;

	private Button color_id_star;
	private Button color_id_x;
	private Button color_id_n;
	private Button color_id_b;
	private Button color_id_wrdy;
	
	/**
	 * Set in onCreate from MelodyService.getInstance(), and used by OkChanged for both the
	 * connection and the preference.
	 */
	private  MelodyService service;
	
	/**
	 * Stays null until a button matches, and otherwise keeps the last chosen name.
	 */
	private String color;
	
	BillingProcessor bp;

	
	private void showToast(String message) {

	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	this.service = MelodyService.getInstance();
	setContentView(R.layout.activity_creditsz);

	color_red = (LinearLayout)findViewById(R.id.color_red);
	color_blue = (LinearLayout)findViewById(R.id.color_blue);
	color_green = (LinearLayout)findViewById(R.id.color_green);
	color_orang = (LinearLayout)findViewById(R.id.color_orang);
	color_gray = (LinearLayout)findViewById(R.id.color_gray);
	color_zhr = (LinearLayout)findViewById(R.id.color_zhr);
	
	color_id_red = (Button)findViewById(R.id.color_id_red);
	color_id_blue = (Button)findViewById(R.id.color_id_blue);
	color_id_green = (Button)findViewById(R.id.color_id_green);
	color_id_orang = (Button)findViewById(R.id.color_id_orang);
	color_id_gray = (Button)findViewById(R.id.color_id_gray);
	color_id_zhr = (Button)findViewById(R.id.color_id_zhr);
	
	color_id_star = (Button)findViewById(R.id.color_id_star);
	color_id_x = (Button)findViewById(R.id.color_id_x);
	color_id_n = (Button)findViewById(R.id.color_id_n);
	color_id_b = (Button)findViewById(R.id.color_id_b);
	color_id_wrdy = (Button)findViewById(R.id.color_id_wrdy);
	
	
	}
	
	
	/**
	 * Compares the clicked view by reference with each button field. Only one test can match, so
	 * color ends up as that button's name, or keeps its previous value if none matches.
	 */
	public void buyClick(View view) {
		
		if(view==color_id_red){
			color = "GREY";
		}
		
		if(view==color_id_blue) color = "Deep_purple";
		
		if(view==color_id_green) color = "BLUE";
		
		if(view==color_id_orang) color = "GREEN";
		
		if(view==color_id_gray) color = "PURPLE";
		
		if(view==color_id_zhr) color = "Pink";
		if(view==color_id_wrdy) color = "Golden";
		if(view==color_id_star) color = "Dark_Red";
		if(view==color_id_x) color = "Amber";
		if(view==color_id_n) color = "Star";
		if(view==color_id_b) color = "Black";
		
		StartChange();

	}
	
	
	private void StartChange(){
		
		OkChanged();
	}
	
	
	private void OkChanged(){
	
		// The chosen colour is stored with a date one month ahead
		Date cd = new Date();
		// getYear returns the year minus 1900, which this constructor also expects, and the
		// lenient Date rolls over out-of-range values. Month index 11 plus 1 becomes January of
		// the next year, and 31 plus one month in a 30-day month spills into the following month.
		Date fd = new Date(cd.getYear(), cd.getMonth() + 1, cd.getDate());

		// Gives two-digit month and day and a four-digit year separated by colons, with US digits
		// whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
		String ssdd = sdf.format(fd);
	
    	// This may be null, and then the method ends without showing any toast.
    	XMPPConnection conn = service.getConnection(MelodyService.accuntsfull);
		Message msg = new Message("server.example", Message.Type.chat);
		
	if(conn !=null){
		
		msg.setBody("changecolor");
		// A non-null user means the connection is logged in, and only then is the preference
		// written.
		if (conn != null && conn.getUser() != null) {

        showToast(getString(R.string.Colorchangedsuccessfully));	
       // Saved as the colour name, a slash and the formatted date, for example "Golden/" followed
       // by the MM:dd:yyyy string.
       service.setPreference("msgcolornew", color+"/"+ssdd);
        	
        } else
        
       showToast(getString(R.string.Tryagainlater));
		
		}
		
	}
	

}
