/*
 * Opens the settings screen from Main's menu and checks that each list preference shows its chosen
 * entry as its summary. It also checks that choosing "0" for a refresh frequency makes the
 * matching sync due at once.
 */
package com.teltator.skepticalscience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.teltator.skepticalscience.prefs.PreferenceActivity;
import com.teltator.skepticalscience.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The default shared preferences, which both the settings screen and PreferenceHelper read
     * here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @SuppressWarnings("deprecation")
    private static ListPreference preference(PreferenceActivity settings, String key) {
        return (ListPreference) settings.findPreference(key);
    }

    private static void choose(ListPreference preference, String value) {
        // As the list dialog does when an entry is picked.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void settingsOpenFromTheMenuWithDefaultsAndStoreWhatTheReadersUse() {
        // Clearing first_run keeps Main from seeding data while the menu is used.
        prefs.edit().putBoolean("first_run", false).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();

        ListPreference refresh = preference(settings, PreferenceHelper.REFRESH_FREQUENCY);
        ListPreference newsRefresh = preference(settings, PreferenceHelper.NEWS_REFRESH_FREQUENCY);
        ListPreference newsCache = preference(settings, settings.getString(R.string.news_cache_preference));
        // Defaults before any choice: weekly content refresh, daily news refresh and fifteen
        // cached news items.
        assertEquals("Weekly", refresh.getSummary());
        assertEquals("Daily", newsRefresh.getSummary());
        assertEquals("15 items", newsCache.getSummary());

        // Recording both syncs as just done makes neither due, so the true results below come from
        // the new choices.
        PreferenceHelper.setSyncComplete(prefs);
        PreferenceHelper.setLastNewsSync(prefs);
        assertFalse(PreferenceHelper.isSyncRequired(prefs));
        assertFalse(PreferenceHelper.isNewsSyncRequired(prefs));
        // Frequency "0" has the entry "Every time the app starts".
        choose(refresh, "0");
        choose(newsRefresh, "0");
        choose(newsCache, "5");
        assertEquals("Every time the app starts", refresh.getSummary());
        assertEquals("5 items", newsCache.getSummary());
        assertTrue(PreferenceHelper.isSyncRequired(prefs));
        assertTrue(PreferenceHelper.isNewsSyncRequired(prefs));
        // The cache size is stored as the string "5".
        assertEquals("5", prefs.getString(settings.getString(R.string.news_cache_preference), null));
    }

    @Test
    public void aStoredValueWithNoEntryShowsUnknown() {
        // A stored "3" has no entry in the refresh list, so the summary falls back to Unknown.
        prefs.edit().putString(PreferenceHelper.REFRESH_FREQUENCY, "3").commit();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        assertEquals("Unknown", preference(settings, PreferenceHelper.REFRESH_FREQUENCY).getSummary());
    }
}
