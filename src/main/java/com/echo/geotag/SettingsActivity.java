/*
 * Shows the settings screen. The activity puts a preference fragment in as its whole content, adds
 * an up button, and handles three menu items: back, an about dialog, and erasing local data
 * through the App singleton's database helper. The nested fragment builds its preferences from an
 * XML resource and keeps each summary in step with the stored value through a shared-preference
 * change listener. It fills the enterprise list from EAPref's comma-separated names and ids, and
 * removes that list when fewer than two names are stored or none at all. Picking an enterprise
 * writes its id to the AUTH_EID preference.
 */
package com.echo.geotag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {
	public ActionBar actionBar;
	public AlertDialog dialog;
	App app;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Display the fragment as the main content
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
		
		// The up button comes back as android.R.id.home in onOptionsItemSelected, which finishes
		// this activity.
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		app = App.getInstance();
	}

	/**
	 * Builds a cancelable info dialog from the about_text string. The positive button opens a web
	 * page through an ACTION_VIEW intent and then dismisses; the negative button only dismisses.
	 */
	public void aboutDialog() {
		String aboutText = getString(R.string.about_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("What's Acme Agent?").setMessage(aboutText)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setCancelable(true)
			.setPositiveButton("Follow Us", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.social.example/acme_agent"));
				startActivity(i);
				dialog.dismiss();
			}})
			.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}});
		builder.create().show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.settings, menu);
	    // Returning true makes the inflated settings menu show.
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.about:
                aboutDialog();
                return true;
            case R.id.clear_data:
            	// Erases through the database helper held by the App singleton, passing that
            	// helper's own open database. The toast is shown only after the erase call
            	// returns.
            	app.dbh.eraseAll(app.dbh.sqLiteDatabase);
            	Toast.makeText(this, "Clearing all local data...", Toast.LENGTH_SHORT).show();
                return true;
            default:
                // Items not handled here go to the superclass, so other menu handling still runs.
                return super.onOptionsItemSelected(item);
        }
    }


	/**
	 * Holds the preference UI; it is static so the framework can recreate it without an enclosing
	 * activity instance.
	 */
	public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		private Activity activity;
		private Context context;
		private PreferenceManager pm;
		private int id;
		App app;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			
			// context and app both hold the App singleton, so the enterprise listener below writes
			// preferences through the application context, not the activity.
			context = app = App.getInstance();
			activity = getActivity();
			pm = getPreferenceManager();
			
			// Sets every summary from the stored values once, because the change listener only
			// reacts to later edits.
			initSummary();
			
			Preference profilePref = findPreference("profile");
			profilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent accountProfileIntent = new Intent(activity, AccountProfileActivity.class);
					startActivity(accountProfileIntent);
					return true;
				}
			});
			
			ListPreference aePref = (ListPreference) findPreference("active_enterprises");
			
			// Loads the stored enterprise fields into EAPref's static members before they are
			// read. Names and ids are parallel comma-separated lists, so index i of each belongs
			// to the same enterprise.
			EAPref.loadPreferences(app);
			if (EAPref.enterprise_names != null) {
				String[] 
					enterpriseNames = EAPref.enterprise_names.split(","),
					enterpriseIds = EAPref.enterprise_ids.split(",");
				
				// With one name or none there is nothing to choose, so the preference is removed.
				// For example, names "A,B" with ids "1,2" give two entries, and the default is
				// "2", the second id.
				if (enterpriseNames.length < 2) hideEnterprisePreference(aePref);
				else {
					aePref.setEntries(enterpriseNames);
					aePref.setDefaultValue(enterpriseIds[1]);
					aePref.setEntryValues(enterpriseIds);
				}
			} else hideEnterprisePreference(aePref);
			
			aePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object aeid) {
					// The chosen entry value, an enterprise id, is saved under AUTH_EID; returning
					// true lets the ListPreference store it under its own key as well.
					EAPref.setStringPreference(context, "AUTH_EID", aeid.toString());
					return true;
				}
			});
			
			setAppVersion();
		}
		
		/**
		 * Expects the list to sit in the agent_preferences category; removing it from there takes
		 * it off the screen.
		 */
		private void hideEnterprisePreference(ListPreference pref) {
			PreferenceCategory category = (PreferenceCategory)findPreference("agent_preferences");
			category.removePreference(pref);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
			// findPreference returns null for keys that are not on this screen, and
			// updatePrefSummary then matches none of its instanceof checks, so nothing changes.
			Preference pref = findPreference(key);
			updatePrefSummary(pref);
		}
		
		private void setAppVersion() {
			Preference pref = findPreference("powered_preference");
			pref.setTitle(String.format("Acme Agent Version %s", "1.77"));
			pref.setSummary(String.format("Copyright 2011-%s", Calendar.getInstance().get(Calendar.YEAR)));
		}
		
		/**
		 * Expects every top-level item to be a PreferenceCategory, since the cast fails otherwise;
		 * it walks only one level below each category.
		 */
		private void initSummary() {
			PreferenceScreen screen = getPreferenceScreen();
			int cCount = screen.getPreferenceCount();
			for (int i = 0; i < cCount; i++) {
				PreferenceCategory category = (PreferenceCategory) screen.getPreference(i);
				int pCount = category.getPreferenceCount();
				for (int j = 0; j < pCount; j++) {
					Preference pref = category.getPreference(j);
					updatePrefSummary(pref);
				}
			}
		}
		
		/**
		 * A list shows the label of its chosen entry. A text field shows its text, except the PW
		 * key, which shows a fixed mask. A checkbox shows On or Off. Other types keep their
		 * summary.
		 */
		private void updatePrefSummary(Preference pref) {
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				pref.setSummary(listPref.getEntry());
			} else if (pref instanceof EditTextPreference) {
				if (pref.getKey().equals("PW")) {
					pref.setSummary("*********");
				} else {
					EditTextPreference editTextPref = (EditTextPreference) pref;
					pref.setSummary(editTextPref.getText());
				}
			} else if (pref instanceof CheckBoxPreference) {
				CheckBoxPreference cbPref = (CheckBoxPreference) pref;
				pref.setSummary(cbPref.isChecked() ? "On" : "Off");
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Listening only while resumed keeps summary updates tied to the visible screen;
			// onPause removes the same listener.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	
	}
}
