package com.eldezo.android.nawrs;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.eldezo.R;

// Settings screen; values land in the default SharedPreferences, where the app reads them.
public class Preferences extends PreferenceActivity {
    private static final String[] COLOURS = {"tollb_arcolorxcgg", "taplyot_arcolorcvtr", "tollb_timexd", "tollb_textty"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The screens read the colours as ints, so the chosen "#AARRGGBB" is stored as one.
        Preference.OnPreferenceChangeListener colour = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit()
                        .putInt(preference.getKey(), Color.parseColor((String) value)).apply();
                return true;
            }
        };
        for (String key : COLOURS) {
            findPreference(key).setOnPreferenceChangeListener(colour);
        }
    }
}
