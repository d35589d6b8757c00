/*
 * Runs one background sync per service start and reports its progress to listeners. onCreate flags
 * the sync as running and starts a worker thread with syncTask. That task refreshes news when due
 * and runs the full argument, report and image sync when that is due, updating an ongoing
 * notification for each stage. Whatever the outcome, the worker notifies listeners, stops the
 * service and removes the notification, and onDestroy then clears the listeners and the running
 * flag.
 */
package com.teltator.skepticalscience.syncservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teltator.skepticalscience.Main;
import com.teltator.skepticalscience.R;
import com.teltator.skepticalscience.sync.ArgumentCategorySyncManager;
import com.teltator.skepticalscience.sync.ArgumentSyncManager;
import com.teltator.skepticalscience.sync.ImageSyncManager;
import com.teltator.skepticalscience.sync.NewsSyncManager;
import com.teltator.skepticalscience.sync.ReportSyncManager;
import com.teltator.skepticalscience.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SyncService extends Service {

	protected static final int SYNC_NOTIFICATION_ID = 1;

	/**
	 * Event codes passed from the worker's lifecycle hooks to notifyListeners, which maps each to
	 * one ISyncListener callback.
	 */
	protected static final int CODE_STARTED = 1;
	protected static final int CODE_COMPLETE = 2;
	protected static final int CODE_ERROR = 3;

	protected NotificationManager notificationManager;
	protected PendingIntent applicationIntent;
	protected SharedPreferences prefs;

	/**
	 * Static so listeners can register before the service exists. It is shared by all instances
	 * and cleared in onDestroy. Synchronized, because the main thread and the worker both change it.
	 */
	protected static final List<ISyncListener> listeners = Collections.synchronizedList(new ArrayList<ISyncListener>());

	/**
	 * Binding is unsupported, so callers follow progress through the static listener list instead.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;// not implemented
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Set before the worker starts and cleared only in onDestroy, so it stays true for the
		// whole run.
		PreferenceHelper.setSyncRunning(prefs, true);
		final Thread syncThread = new Thread(null, syncTask, "SkepticalScience_SyncService");
		syncThread.start(); // launch worker thread
	}

	/**
	 * Every stage posts under the same id, so each call replaces the previous message, and
	 * setOngoing keeps it from being swiped away until onEnd cancels it.
	 */
	private Notification getNotification(final String message) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setTicker(message);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(message);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0));
		builder.setOngoing(true);
		return builder.getNotification();
	}

	protected void onStart() {
		notifyListeners(CODE_STARTED, null);
	}

	protected void onComplete(final Throwable e) {
		if (e == null) {
			notifyListeners(CODE_COMPLETE, null);
		} else {
			notifyListeners(CODE_ERROR, e);
		}
	}

	protected void onEnd() {
		notificationManager.cancel(SYNC_NOTIFICATION_ID);
	}

	Runnable syncTask = new Runnable() {
		@Override
		public void run() {
			Throwable t = null;
			try {
				onStart();
				// Read once and kept, because isSyncRequired may store the new app version, and a
				// second call could then return false.
				final boolean forceFullSync = PreferenceHelper.isSyncRequired(prefs);
				if (forceFullSync || PreferenceHelper.isNewsSyncRequired(prefs)) {
					notificationManager.notify(SYNC_NOTIFICATION_ID, getNotification(getString(R.string.sync_news_started)));
					new NewsSyncManager().sync(SyncService.this);
					new ImageSyncManager().syncNews(SyncService.this);
					// Stamped only after both news steps finish; an exception skips it, so the
					// next run tries again.
					PreferenceHelper.setLastNewsSync(prefs);
				}
				if (forceFullSync) {
					notificationManager.notify(SYNC_NOTIFICATION_ID, getNotification(getString(R.string.sync_service_started)));
					new ArgumentCategorySyncManager().sync(SyncService.this);
					new ArgumentSyncManager().sync(SyncService.this);
					new ReportSyncManager().sync(SyncService.this);
					notificationManager.notify(SYNC_NOTIFICATION_ID, getNotification(getString(R.string.sync_images_started)));
					new ImageSyncManager().sync(SyncService.this);
					PreferenceHelper.setSyncComplete(prefs);
				}
			} catch (final Throwable e) {
				t = e;
				return;
			} finally {
				// Listeners hear the outcome before stopSelf, whose onDestroy clears the listener
				// list.
				onComplete(t);
				stopSelf();
				onEnd();
			}
		}
	};

	protected void notifyListeners(final int code, final Throwable e) {
		if (listeners != null && !listeners.isEmpty()) {
			// Iterates a snapshot, so listeners removed during the loop, including by the loop
			// itself, are still called this round.
			final ISyncListener[] toCall = listeners.toArray(new ISyncListener[listeners.size()]);
			for (final ISyncListener eventListener : toCall) {
				try {
					switch (code) {
						case CODE_STARTED:
							eventListener.onSyncStarted();
							break;
						case CODE_COMPLETE:
							// Removed before the callback, so each listener gets one final
							// callback, and one that re-registers inside that callback stays
							// registered.
							removeListener(eventListener);
							eventListener.onSyncComplete();
							break;
						case CODE_ERROR:
							removeListener(eventListener);
							eventListener.onSyncError(e);
							break;
					}
				} catch (final Exception ev) {
					Log.w("notifyListeners", "An error occured notifying a listener.", ev);
				}
			}
		}
	}

	public static void addListener(final ISyncListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(final ISyncListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onDestroy() {
		listeners.clear();
		PreferenceHelper.setSyncRunning(prefs, false);
		super.onDestroy();
	}

}
