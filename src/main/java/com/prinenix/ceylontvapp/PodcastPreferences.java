/*
 * Builds one preference screen from two XML resources and keeps each list preference's summary
 * showing its chosen entry: onResume sets it for the play mode list and registers for changes,
 * onSharedPreferenceChanged refreshes it, and onPause unregisters. The static getDefaultPlayMode
 * reads the same stored play mode for other components.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.podcast_prefs);
        this.addPreferencesFromResource(R.xml.airbop_preferences);
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
	        ActionBarHelper.configure(ab, true, false);
	        ActionBarHelper.setActionBarTitle(ab, getString(R.string.app_name));
            ab.setHomeButtonEnabled(false);
        }

        // The loaded XML must hold a ListPreference under this key; onResume dereferences it
        // without a check.
        playModePreference = (ListPreference) getPreferenceScreen()
                .findPreference("DEFAULT_PLAY_MODE");
    }

    @Override 
    protected void onStart() { 
    	super.onStart(); 
    	
    } 

    @Override 
    protected void onStop() { 
    	super.onStop(); 
    	ActivityTracker.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the label of the selected entry, not the stored value, as the summary.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again by onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys without a preference on this screen give null, which fails the instanceof test and
		// is ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

    /**
     * Returns the default play mode stored in the preferences, or STREAM
     * when no preferences are available.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (preferences != null) {
            // The stored string must be a PlayMode constant name such as STREAM, or valueOf throws
            // IllegalArgumentException; an absent key yields STREAM.
            mode = PlayMode.valueOf(preferences.getString(
                    "DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));
        }
        return mode;
    }

}
