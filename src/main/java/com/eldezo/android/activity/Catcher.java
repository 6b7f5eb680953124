package com.eldezo.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldezo.android.talk.MeloDyTalkApp;

/** Daily alarm set by MeloDyTalkApp (types "aasdlt34" and "aasdlt45"): loads the interstitial and sets the alarm for the next day. */
public class Catcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getType();
        if (type != null && type.endsWith("34")) {
            MeloDyTalkApp.startAt10();
        } else if (type != null && type.endsWith("45")) {
            MeloDyTalkApp.startAt20();
        }
        ((MeloDyTalkApp) context.getApplicationContext()).loadOrShowInterstAdpower();
    }
}
