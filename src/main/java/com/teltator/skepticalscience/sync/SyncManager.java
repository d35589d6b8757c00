/*
 * Adds the listener before starting SyncService, so it is already registered when the service is
 * asked to start.
 */
package com.teltator.skepticalscience.sync;

import android.content.Context;
import android.content.Intent;

import com.teltator.skepticalscience.syncservice.ISyncListener;
import com.teltator.skepticalscience.syncservice.SyncService;

/**
 * Registers the listener and starts the sync service.
 */
public final class SyncManager {
    public static void syncAll(Context c, ISyncListener l) {
        SyncService.addListener(l);
        c.startService(new Intent(c, SyncService.class));
    }
}
