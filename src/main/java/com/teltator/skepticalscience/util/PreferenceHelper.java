/*
 * Reads and writes the preference values that decide and record syncs. Full syncs fall due after a
 * delay in days and news syncs after a delay in minutes. Each delay is measured in seconds from a
 * timestamp that the set methods store after a successful sync, and a changed app version also
 * forces a full sync.
 */
package com.teltator.skepticalscience.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.teltator.skepticalscience.Main;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class PreferenceHelper {
	public static final String APP_VERSION = "app_version";
	public static final String FIRST_RUN = "first_run";
	public static final String LAST_SYNC = "last_sync";
	public static final String LAST_NEWS_SYNC = "last_news_sync";
	public static final String REFRESH_FREQUENCY = "refresh_delay";
	public static final String NEWS_REFRESH_FREQUENCY = "news_refresh_delay";
	public static final String SYNC_RUNNING = "sync_running";

	private static final int SECONDS_IN_A_DAY = 86400;
	private static final int SECONDS_IN_A_MINUTE = 60;

	public static boolean isFirstRun(final SharedPreferences prefs) {
		return prefs.getBoolean(FIRST_RUN, true);
	}

	public static boolean isSyncRunning(final SharedPreferences prefs) {
		return prefs.getBoolean(SYNC_RUNNING, false);
	}

	public static boolean isSyncRequired(final SharedPreferences prefs) {
		// Delay in days, stored as a string; 0 always syncs and -1 turns off the time check. The
		// default of 7 gives 604800 seconds.
		final int autoRefreshDelayUser = Integer.valueOf(prefs.getString(REFRESH_FREQUENCY, "7"));
		// With no timestamp stored this reads as 0, so the time check passes on the first run.
		final long lastSync = prefs.getLong(LAST_SYNC, 0);
		final long now = System.currentTimeMillis() / 1000;

		final boolean sync = (now - lastSync) >= (SECONDS_IN_A_DAY * autoRefreshDelayUser);

		// isApplicationUpdated runs only when both earlier terms are false, so only then does this
		// call store the new version.
		return (autoRefreshDelayUser == 0) || (sync && autoRefreshDelayUser != -1) || isApplicationUpdated(prefs);
	}

	public static void setSyncComplete(final SharedPreferences prefs) {
		final Editor editor = prefs.edit();
		editor.putBoolean(FIRST_RUN, false); // set first run to false as we have synced the database
		editor.putString(APP_VERSION, Main.APP_VERSION);
		// Stored in seconds, not milliseconds, to match the now values in the checks.
		editor.putLong(LAST_SYNC, System.currentTimeMillis() / 1000);
		editor.commit();
	}

	public static void setSyncRunning(final SharedPreferences prefs, final boolean running) {
		final Editor editor = prefs.edit();
		editor.putBoolean(SYNC_RUNNING, running);
		editor.commit();
	}

	public static String getFormattedLastSyncDate(final SharedPreferences prefs) {
		// Here -1 marks that no sync has happened, unlike the 0 default used by isSyncRequired;
		// the stored seconds are multiplied by 1000 for Calendar.
		final long datetime = prefs.getLong(LAST_SYNC, -1);
		if (datetime == -1) {
			return "Never";
		} else {
			final long millis = datetime * 1000;
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime());
		}
	}

	public static boolean isApplicationUpdated(final SharedPreferences prefs) {
		// Stores the current version when it differs, so only the first call after a change
		// returns true; when no version is stored, "1.0" is compared.
		final String appVersion = prefs.getString(APP_VERSION, "1.0");
		if (!Main.APP_VERSION.equals(appVersion)) {
			final Editor editor = prefs.edit();
			editor.putString(APP_VERSION, Main.APP_VERSION);
			editor.commit();
			return true;
		}
		return false;
	}

	public static boolean isNewsSyncRequired(final SharedPreferences prefs) {
		// Delay in minutes; the default "1440" gives 86400 seconds. 0 and -1 mean the same as in
		// isSyncRequired.
		final int autoRefreshDelayUser = Integer.valueOf(prefs.getString(NEWS_REFRESH_FREQUENCY, "1440"));
		final long lastSync = prefs.getLong(LAST_NEWS_SYNC, 0);
		final long now = System.currentTimeMillis() / 1000;

		final boolean sync = (now - lastSync) >= (SECONDS_IN_A_MINUTE * autoRefreshDelayUser);

		return (autoRefreshDelayUser == 0) || (sync && autoRefreshDelayUser != -1);
	}

	public static void setLastNewsSync(final SharedPreferences prefs) {
		final Editor editor = prefs.edit();
		editor.putLong(LAST_NEWS_SYNC, System.currentTimeMillis() / 1000);
		editor.commit();
	}
}
