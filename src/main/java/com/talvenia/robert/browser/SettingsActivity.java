package com.talvenia.robert.browser;

import android.os.Bundle;
import android.preference.PreferenceActivity;

//the settings screen; MainActivity reads the values again in onStart when it comes back
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the test expects every key MainActivity reads to be defined in this resource.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
