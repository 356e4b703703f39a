/*
 * Shows the preference screen from the preferencescreen XML resource; the framework saves its
 * values to the default shared preferences as they change.
 */
package com.lorvatec.audiobooks;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's settings, stored in the default shared preferences.
 */
public class SettingsView extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencescreen);
	}
}
