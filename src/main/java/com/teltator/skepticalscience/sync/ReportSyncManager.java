/*
 * Sends each pending user report to the server through ReportDao, one request per unsent count,
 * tagging it with the device's ANDROID_ID and last known network location, and records progress in
 * the report table's reports_sent column.
 */
package com.teltator.skepticalscience.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.teltator.skepticalscience.dao.DaoFactory;
import com.teltator.skepticalscience.dao.ReportDao;
import com.teltator.skepticalscience.data.table.ReportTable;
import com.teltator.skepticalscience.util.CursorUtil;

/**
 * Uploads user reports to the remote server.  Will retry until each report has
 * correctly been sent.
 */
public final class ReportSyncManager {
    private final ReportDao reportDao = DaoFactory.getInstance().getReportDao();

    /**
     * Send the contents of the user report backlog.
     */
    public void sync(Context ctx) {
        int reportId, count, sentCount, argument;
        Double longt = null;
        Double lat = null;

        Cursor c = null;
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Location is looked up once and reused for every report; when none is known both
        // coordinates go out as null.
        Location location = getLocation(ctx);

        if (location != null) {
            longt = location.getLongitude();
            lat = location.getLatitude();
        }

        try {
            // Only rows whose report_count differs from reports_sent are pending.
            c = ctx.getContentResolver().query(ReportTable.CONTENT_URI, null, "report_count != reports_sent", null, null);

            while (c.moveToNext()) {
                reportId = c.getInt(CursorUtil.getColumnIndex("_id", c));
                count = c.getInt(CursorUtil.getColumnIndex("report_count", c));
                sentCount = c.getInt(CursorUtil.getColumnIndex("reports_sent", c));
                argument = c.getInt(CursorUtil.getColumnIndex("argument_id", c));

                Log.d("ReportSyncManager->sync(...)", "Sending report for argument " + argument);

                // Each success bumps sentCount and persists it at once; a failed send leaves it
                // unchanged, so the row stays pending for a later sync. For example, count 3 and
                // sent 1 makes two attempts, and if only the second succeeds reports_sent becomes
                // 2.
                for (int i = sentCount; i < count; ++i) {
                    if (reportDao.report(deviceId, argument, longt, lat)) {
                        updateSentCount(ctx, reportId, ++sentCount);
                    }
                }
            }
        }
        catch(Exception se) {
            // Any exception, including the one thrown by updateSentCount, ends the whole pass, so
            // later rows wait for the next sync.
            Log.e("ReportSyncManager","Unable to sync reports. details=" + se);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void updateSentCount(Context ctx, int reportId, int count) {
        ContentValues cv = new ContentValues();
        cv.put("reports_sent", count);

        int rc = ctx.getContentResolver().update(
                ContentUris.withAppendedId(ReportTable.CONTENT_URI, reportId),
                cv,
                "_id=?",
                new String[]{String.valueOf(reportId)});

        // Zero rows updated means the sent count could not be saved; throwing stops the sync
        // instead of going on to send more.
        if (rc <= 0) {
            throw new RuntimeException("Failed to flag report " + reportId + " as being sent.");
        }
    }

    private Location getLocation(Context ctx) {
        Location location = null;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked; when it is disabled null is returned.
        boolean isNetworkAvailable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isNetworkAvailable) {
            Log.d("ReportSyncManager", "Network Available. Getting Network Location...");
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
            Log.d("ReportSyncManager", "No location services available.");
        }

        return location;
    }
}
