/*
 * Brings local arguments up to date with the remote source, then ranks the most used ones. sync
 * stores the content resolver and must run first, because both steps use it. Arguments are synced
 * before the ranks are set, so the rows being ranked already exist. For each argument id listed by
 * a local category, the local changed_at is compared with the remote one. An argument with no
 * local row is fetched and inserted. An argument whose local copy is older, or that is missing
 * from the remote list, is fetched again and replaces its row. Ranking clears the most-used column
 * on every row, then numbers the most-used category's arguments in order.
 */
package com.teltator.skepticalscience.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.teltator.skepticalscience.dao.ArgumentDao;
import com.teltator.skepticalscience.dao.DaoFactory;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.domain.Argument;
import com.teltator.skepticalscience.domain.ArgumentCategory;

import java.util.HashMap;
import java.util.List;

public final class ArgumentSyncManager {

    private static final String TAG = ArgumentSyncManager.class.getName();

    private final ArgumentDao argumentDao;
    /**
     * Set only in sync; the private methods would fail on null if called before it.
     */
    private ContentResolver contentResolver;

    public ArgumentSyncManager() {
        argumentDao = DaoFactory.getInstance().getArgumentDao();
    }

    public void sync(Context context) {
        contentResolver = context.getContentResolver();
        syncArguments();
        syncMostUsedArguments();
    }

    private void syncMostUsedArguments() {
        Log.d(TAG, "syncMostUsedArguments()");
        DaoFactory daoFactory = DaoFactory.getInstance();
        ArgumentCategory mostUsed = daoFactory.getArgumentCategoryDao().findMostUsed();
        // When no most-used category is returned, the existing ranks are left as they are.
        if (mostUsed != null) {
            // Reset the most used values in the database
            ContentValues removeMostUsedFlag = new ContentValues();
            // A null value sets the column to SQL NULL on every row, because the selection is
            // null.
            removeMostUsedFlag.put("most_used_argument", (Boolean) null);
            contentResolver.update(ArgumentTable.CONTENT_URI, removeMostUsedFlag, null, null);

            // Update most used values for the rows in this table.
            int mostUsedIndex = 1;
            for (Long argumentId : mostUsed.argumentIds) {
                ContentValues setMostUsedFlag = new ContentValues();
                setMostUsedFlag.put("most_used_argument", mostUsedIndex);
                // An id with no local row matches nothing, so that rank is skipped silently.
                contentResolver.update(ArgumentTable.CONTENT_URI, setMostUsedFlag, "_id = " + argumentId, null);
                mostUsedIndex++;
            }
            Log.d(TAG, "/syncMostUsedArguments()");
        }
    }

    private void syncArguments() {
        // Used only for its changed_at values. A null result makes every existing argument count
        // as out of date.
        List<Argument> webArgumentTimestamps = argumentDao.findAll();
        Cursor argumentCategoryCursor = contentResolver.query(ArgumentCategoryTable.CONTENT_URI, null, null, null, null);
        try {
            // Read once before the loop. An id listed by two categories is handled twice against
            // the same old timestamps, so it is fetched twice and ends up with the category read
            // last.
            HashMap<Long, Long> argTimestamps = lookupArgumentTimestamps();
            while (argumentCategoryCursor.moveToNext()) {
                // The column holds the comma-joined ids written by the category sync. For example,
                // "3,7,12" splits into "3", "7" and "12". Long.valueOf throws on any part that is
                // not a number.
                String[] argumentIds = argumentCategoryCursor.getString(ArgumentCategoryTable.ARGUMENT_IDS_INDEX).split(",");
                Long argumentCategoryId = argumentCategoryCursor.getLong(ArgumentCategoryTable._ID_INDEX);
                for (String argumentId : argumentIds) {
                    // A category without arguments holds "", which splits to one empty id.
                    if (argumentId.length() == 0) {
                        continue;
                    }
                    Long longArgId = Long.valueOf(argumentId);
                    Long currentArgumentTimestamp = argTimestamps.get(longArgId);
                    if (currentArgumentTimestamp != null) {
                        if (!isExistingArgumentLatest(longArgId, currentArgumentTimestamp, webArgumentTimestamps)) {
                            updateExistingArgument(longArgId, argumentCategoryId);
                        }
                    } else {
                        // Store the new argument.
                        createNewArgument(longArgId, argumentCategoryId);
                    }
                }
            }
        } finally {
            // The query result is used without a null check, unlike the timestamp lookup.
            argumentCategoryCursor.close();
        }
    }

    /**
     * Replacing the whole row also moves the argument to the given category. If the fetch fails,
     * the existing argument stays as it was.
     */
    private void updateExistingArgument(Long argumentId, Long argumentCategoryId) {
        // createNewArgument deletes the existing argument once the new one has arrived.
        createNewArgument(argumentId, argumentCategoryId);
    }

    private void createNewArgument(Long argumentId, Long argumentCategoryId) {
        Argument newArgument = argumentDao.findById(argumentId);
        if (newArgument == null) {
            Log.w(TAG, "Argument " + argumentId + " could not be retrieved.");
        } else {
            // The old row is deleted only after a successful fetch, and before the insert, so the
            // insert with the same _id does not clash.
            contentResolver.delete(ArgumentTable.CONTENT_URI, "_id = " + argumentId, null);
            final ContentValues contentValues = buildContentValues(newArgument);
            // The category link is not part of buildContentValues, so it is added here for each
            // category walk.
            contentValues.put("argument_category_id", argumentCategoryId);
            contentResolver.insert(ArgumentTable.CONTENT_URI, contentValues);
        }
    }

    private HashMap<Long, Long> lookupArgumentTimestamps() {
        HashMap<Long, Long> timestampMap = new HashMap<Long, Long>();
        Cursor argumentCursor = null;
        try {
            argumentCursor = contentResolver.query(ArgumentTable.CONTENT_URI,
                    new String[] {
                            "_id", "changed_at" }, null, null, null);
            // A null cursor yields an empty map, so every listed argument is treated as new.
            if (argumentCursor != null) {
                while (argumentCursor.moveToNext()) {
                    timestampMap.put(
                            argumentCursor.getLong(0),
                            argumentCursor.getLong(1));
                }
            }
        } finally {
            if (argumentCursor != null) {
                argumentCursor.close();
            }
        }
        return timestampMap;
    }

    /**
     * Builds a database content row (mapped by a ContentValue) based on the
     * columns of the argument table
     */
    public ContentValues buildContentValues(Argument argument) {
        final ContentValues contentValues = new ContentValues();
        // The remote id becomes the local _id, which is what lets the timestamp lookup and the
        // deletes match by id.
        contentValues.put("_id", argument.argumentId);
        contentValues.put("heading", argument.heading);
        contentValues.put("changed_at", argument.changedAt);

        contentValues.put("skeptics_say", argument.skepticsSay);
        contentValues.put("science_says", argument.scienceSays);
        contentValues.put("detail", argument.detail);
        return contentValues;
    }

    private boolean isExistingArgumentLatest(Long argumentId,
            Long existingArgumentTimestamp, List<Argument> argumentTimestamps) {
        boolean isLatest = false;
        if (argumentTimestamps != null) {
            for (Argument argumentTimestamp : argumentTimestamps) {
                if (argumentTimestamp.argumentId.equals(argumentId)) {
                    // A local copy counts as current when its timestamp is not older. For example,
                    // local 1500 against remote 1400 is kept, while local 1400 against remote 1500
                    // is fetched again. An id missing from the remote list stays false and is
                    // fetched again.
                    isLatest = existingArgumentTimestamp >= argumentTimestamp.changedAt;
                    break;
                }
            }
        }
        return isLatest;
    }
}
