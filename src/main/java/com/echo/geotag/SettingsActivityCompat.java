package com.echo.geotag;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings for the Android versions that App.gotoSettings finds without preference fragments:
 * the same preferences as SettingsActivity, shown by the activity itself.
 */
public class SettingsActivityCompat extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
