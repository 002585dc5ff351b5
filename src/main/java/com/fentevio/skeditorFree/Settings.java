/*
 * Shows the preference screen defined in the preferences XML resource; PreferenceActivity saves
 * each change to the app's default shared preferences by itself.
 */
package com.fentevio.skeditorFree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen opened from the menu. Its check box stores prefHatDefault, which
 * MainActivity reads in onCreate, so a change takes effect from the next start.
 */
public class Settings extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
