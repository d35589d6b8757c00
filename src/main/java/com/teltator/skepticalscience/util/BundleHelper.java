package com.teltator.skepticalscience.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltator.skepticalscience.data.SkepticalScienceDb;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helper for loading bundled argument data in to the content provider database.
 */
public class BundleHelper {

    private static final String TAG = "BundleHelper";

    /**
     * Asset holding one SQL statement per line; each line is executed exactly as read.
     */
    private static final String BUNDLE_FILE = "skeptical_science.jpg";

    /**
     * Seed the provider with the argument data stored in the application resources. Used to populate the database if it
     * is the first time that the application has been executed.
     *
     * @param ctx The context in which this is running
     * @throws IOException Throw if there is an error reading the data in to the content provider.
     */
    public static void seedDatabase(final Context ctx) throws IOException {

        final AssetManager am = ctx.getAssets();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(am.open(BUNDLE_FILE)));
        } catch (final FileNotFoundException e) {
            Log.i(TAG, "Could not find file " + BUNDLE_FILE);
            // A missing asset surfaces as UnsupportedOperationException, not IOException, so
            // callers catching IOException will not see it.
            throw new UnsupportedOperationException("Could not load argument bundle");
        }

        final SQLiteDatabase db = new SkepticalScienceDb(ctx).getWritableDatabase();
        try {
            // All statements run in one transaction. If any line throws, nothing is committed.
            db.beginTransaction();
            String line;
            while ((line = reader.readLine()) != null) {
                // buffered reader strips new line characters
                line = line.replaceAll("\\?\\?LB\\?\\?", "\n");
                db.execSQL(line);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            reader.close();
        }
        // Observers are told only after the database is closed, so they requery committed rows.
        final ContentResolver cr = ctx.getContentResolver();
        cr.notifyChange(ArgumentCategoryTable.CONTENT_URI, null);
        cr.notifyChange(ArgumentTable.CONTENT_URI, null);
    }

    /**
     * Removes all argument data from the provider.
     *
     * @param ctx context in which this is executed
     */
    public static void clearArgumentData(final Context ctx) {
        final ContentResolver cr = ctx.getContentResolver();
        cr.delete(ArgumentCategoryTable.CONTENT_URI, null, null);
        cr.delete(ArgumentTable.CONTENT_URI, null, null);
    }

}
