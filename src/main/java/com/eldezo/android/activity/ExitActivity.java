package com.eldezo.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.eldezo.android.talk.MeloDyTalkApp;

/** Started once the interstitial has loaded: shows it and closes. */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MeloDyTalkApp) getApplication()).ShowAd(this);
        finish();
    }
}
