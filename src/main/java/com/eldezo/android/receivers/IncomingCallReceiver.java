/*
 * Hands an incoming SIP call to the service. The intent's account extra selects that account's
 * SipManager, which turns the intent into a SipAudioCall that is stored on the service. Intents
 * without an account and accounts without a SipManager are dropped, and SIP errors are only
 * logged.
 */
package com.eldezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.util.Log;

import com.eldezo.android.nawrs.MelodyService;

public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
 	String account= intent.getStringExtra("account");
	if(account==null) return; 
	MelodyService service;

	try {
	    service = MelodyService.getInstance();
	    SipManager sipMgr = service.getSipManager(account);
	    if (sipMgr != null){
		// No listener is attached here, so the call gets no callbacks from this receiver.
		SipAudioCall audioCall = sipMgr.takeAudioCall(intent, null);
		if (audioCall != null){
		    service.setIncomingCall(audioCall);
		}

	    }

	}
	catch (SipException e) {
	    Log.e("IncomingListener", e.getLocalizedMessage());
	}
    }

}
