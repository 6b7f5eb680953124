/*
 * Reacts to connectivity broadcasts by walking the enabled accounts in the account table and
 * either starting a reconnect loop or tearing the connection down. The first broadcast is skipped
 * through firstStart, and isStarted then limits the reconnect thread to one per receiver instance.
 * On a connected network, if an account already has a connection, a background thread calls
 * connect every ten seconds until the service reports authentication, and an UPDATE broadcast goes
 * out. With no network, each enabled account gets a CONNECTION_CLOSED broadcast, its listener is
 * told of the error, a notification is shown and the service disconnects.
 */
package com.eldezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.eldezo.android.Notify;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.list.ConListener;
import com.eldezo.android.nawrs.MelodyService;

public class ChangeConnectionReceiver extends BroadcastReceiver {
/**
 * True until the first onReceive, which only clears it and returns.
 */
private boolean firstStart=true;
/**
 * Set when the reconnect thread starts and never cleared in this class, so later reconnects on the
 * same instance start no new thread.
 */
private boolean isStarted=false;
    @Override
    public void onReceive(final Context context, Intent intent) {
	// the first broadcast is delivered on registration and is ignored
	if(firstStart){
	    Log.e("netnetnet111", "");
	    firstStart=false;
	    return;
	}
	Log.e("netnetnet22", "");
	final MelodyService service = MelodyService.getInstance();
	
	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	Log.e("netnetnet333", String.valueOf(activeNetInfo));
	// Only rows whose enabled column equals '1' are read, through the service's content resolver
	// rather than the context's.
	Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
	// A null or empty cursor skips the loop; an empty one is still closed.
	if (cursor != null && cursor.getCount() != 0) {
	    cursor.moveToFirst();
		do {
		    final String account = cursor.getString(cursor.getColumnIndex("jid")).trim();
		
		    if (activeNetInfo != null && activeNetInfo.isConnected()) {
		    	
		    	if (service.getConnection(account) != null && !isStarted) {
		    	isStarted=true;	
		    	// keep reconnecting until authenticated
		    	new Thread() {
		    	    public void run() {
		    		// The loop checks service-wide authentication, not the account being iterated.
		    		while (!service.isAuthenticated()) {
		    	       service.connect();
		    	          Log.e("ConListener",	 "Trying to connect11111111111111");
		    	          try {
		    		   Thread.sleep(10000);
		    	          } catch (Exception e) {
		    	}}}}.start();
		    
		    		    		    
		    	// Sent without the updatex extra, so AdmminFragment's receiver does not reload on
		    	// it.
		    	context.sendBroadcast(new Intent("com.eldezo.android.UPDATE"));

		    	}
		    	
		    	
		    }else {
			Intent in = new Intent("com.eldezo.android.CONNECTION_CLOSED");
			in.putExtra("msg", "تم قطع الاتصال");
			context.sendBroadcast(in);
			ConListener con = service.getConnectionListener(account);
			if (con != null)
				con.connectionClosedOnError(new Exception("انقطع الاتصال!"));
		// Inside the loop, so the notification and disconnect repeat once per enabled account.
		Notify.offlineNotify(context, "انقطع الاتصال!");	
		service.disconnect();
		    }
		}
		while (cursor.moveToNext()); 
	    cursor.close();
	} else if (cursor != null)
	    cursor.close();
    }   
   
    
}
