package com.teltator.skepticalscience;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.teltator.skepticalscience.syncservice.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: a device's mounted external storage, and running
 * the services the app starts.
 */
public final class Host {

    private Host() {
    }

    /** External storage is mounted, as on a device. */
    public static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs the main looper, with the app's background threads going on, until the condition holds.
     * The looper's clock moves on at least as fast as real time, so delayed work such as throttled
     * reloads runs.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app to start the sync service, builds the service from the intent the app
     * sent, and destroys it once it has stopped itself, as the system would.
     */
    public static void runStartedSync() {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, intent).create();
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
