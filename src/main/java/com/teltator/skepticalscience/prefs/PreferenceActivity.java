/*
 * A settings screen that loads the preference layout from XML and gives three list preferences a
 * summary showing the label of their selected entry. For each one, a change listener refreshes the
 * summary with the value being set, and the summary is also filled once at creation. Values with
 * no matching entry are shown as "Unknown".
 */
package com.teltator.skepticalscience.prefs;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.teltator.skepticalscience.R;

public class PreferenceActivity extends SherlockPreferenceActivity {

	private static final String UNKNOWN_VALUE = "Unknown";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
        // The key comes from a string resource. It must name a ListPreference in the preferences
        // XML, or the cast fails or a null is dereferenced.
        final ListPreference refreshPreference = (ListPreference) findPreference(getString(R.string.refresh_preference));
		refreshPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener runs before the new value is stored, so it uses newValue rather
				// than getValue().
				setRefreshSummary(refreshPreference, String.valueOf(newValue));
				// Returning true lets the new value be saved; false would reject the change.
				return true;
			}
		});
		
		// On first launch getValue() can be null. findIndexOfValue then returns -1, and the
		// summary shows "Unknown".
		setRefreshSummary(refreshPreference, refreshPreference.getValue());
		
        final ListPreference newsRefreshPreference = (ListPreference) findPreference(getString(R.string.news_refresh_preference));
        newsRefreshPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setRefreshSummary(newsRefreshPreference, String.valueOf(newValue));
                return true;
            }
        });
        setRefreshSummary(newsRefreshPreference, newsRefreshPreference.getValue());

        final ListPreference newsCachePreference = (ListPreference) findPreference(getString(R.string.news_cache_preference));
        newsCachePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setRefreshSummary(newsCachePreference, String.valueOf(newValue));
                return true;
            }
        });
        setRefreshSummary(newsCachePreference, newsCachePreference.getValue());
	}

	private void setRefreshSummary(ListPreference refreshPreference, String newValue) {
		// Entries and entry values are parallel arrays. For example, if the value is found at
		// index 2, the label shown is entries[2].
		final int idx = refreshPreference.findIndexOfValue(newValue);
        if (idx != -1) {
            refreshPreference.setSummary(refreshPreference.getEntries()[idx]);
        } else {
            refreshPreference.setSummary(UNKNOWN_VALUE);
        }
	}
}
