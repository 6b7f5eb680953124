package com.eldezo.android.nawrs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.eldezo.R;

// Settings screen; values land in the default SharedPreferences, where the app reads them.
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
