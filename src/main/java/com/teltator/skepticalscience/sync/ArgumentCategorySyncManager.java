/*
 * Mirrors the remote list of argument categories into the local content provider, matching rows by
 * heading rather than by id. The local heading-to-id map is read first. Each remote category is
 * then inserted if its heading is new, or updated in place if it already exists. Last, local rows
 * whose heading is absent from the remote list are deleted. As a result, a category renamed
 * remotely is deleted and inserted again under a new local id.
 */
package com.teltator.skepticalscience.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.teltator.skepticalscience.dao.DaoFactory;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.domain.ArgumentCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArgumentCategorySyncManager {

    public void sync(Context context, List<ArgumentCategory> argumentCategories) {

        final ContentResolver cr = context.getContentResolver();

        // Built once before the loop and never updated. Two remote categories with the same new
        // heading are therefore both inserted.
        final HashMap<String, Long> localArgCatMap = getArgumentCategoryLookupMap(cr);

        for (ArgumentCategory argumentCategory : argumentCategories) {
            final Long argumentCategoryId = localArgCatMap.get(argumentCategory.heading);
            if (argumentCategoryId == null) {
                insertArgumentCategory(cr, argumentCategory);
            } else {
                updateArgumentCategory(cr, argumentCategoryId, argumentCategory);
            }
        }

        for (Map.Entry<String, Long> argCat : localArgCatMap.entrySet()) {
            final Long argCatId = argCat.getValue();
            final String heading = argCat.getKey();
            // A linear scan over the remote list for each local row, so the cost grows with local
            // count times remote count.
            if (!doesCategoryExist(heading, argumentCategories)) {
                deleteArgumentCategory(cr, argCatId);
            }
        }
    }

    public void sync(Context context) {
        final List<ArgumentCategory> argumentCategories = retrieveRemoteArgumentCategories();
        // Only null counts as failure. An empty list passes through and deletes every local
        // category.
        if (argumentCategories == null) {
            Log.e("Syncing...", "Unable to retrieve argument categories");
        } else {
            sync(context, argumentCategories);
        }
    }

    protected List<ArgumentCategory> retrieveRemoteArgumentCategories() {
        final DaoFactory daoFactory = DaoFactory.getInstance();
        return daoFactory.getArgumentCategoryDao().findAll();
    }

    protected void deleteArgumentCategory(ContentResolver cr, Long argumentCategoryId) {
        cr.delete(ArgumentCategoryTable.CONTENT_URI, "_id=?",
                new String[] { String.valueOf(argumentCategoryId) });
    }

    protected boolean doesCategoryExist(String categoryHeading, List<ArgumentCategory> categories) {
        for (ArgumentCategory category : categories) {
            if (categoryHeading.equals(category.heading)) {
                return true;
            }
        }
        return false;
    }

    protected void updateArgumentCategory(ContentResolver cr, Long argumentCategoryId, ArgumentCategory argCategory) {
        // The row is addressed by the id appended to the URI, so no selection is needed.
        cr.update(ContentUris.withAppendedId(ArgumentCategoryTable.CONTENT_URI, argumentCategoryId),
                buildContentValues(argCategory), null, null);
    }

    protected void insertArgumentCategory(ContentResolver cr, ArgumentCategory argCategory) {
        cr.insert(ArgumentCategoryTable.CONTENT_URI, buildContentValues(argCategory));
    }

    protected HashMap<String, Long> getArgumentCategoryLookupMap(ContentResolver cr) {
        final HashMap<String, Long> argCatMap;
        Cursor argCatCursor = null;
        try {
            argCatMap = new HashMap<String, Long>();
            // The column order in the projection fixes the indices read below: heading at 0, _id
            // at 1.
            argCatCursor = cr.query(ArgumentCategoryTable.CONTENT_URI,
                    new String[] { "heading", "_id" }, null, null, null);
            while (argCatCursor.moveToNext()) {
                final String heading = argCatCursor.getString(0);
                final Long id = argCatCursor.getLong(1);
                // If several local rows share a heading, the id read last wins. The other rows are
                // then neither updated nor deleted.
                argCatMap.put(heading, id);
            }
        } finally {
            if (argCatCursor != null) {
                argCatCursor.close();
            }
        }
        return argCatMap;
    }

    protected ContentValues buildContentValues(ArgumentCategory argumentCategory) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("heading", argumentCategory.heading);
        // Ids are stored as one comma-separated string, which the argument sync splits on commas
        // again.
        contentValues.put("argument_ids", buildArgumentIds(argumentCategory.argumentIds));
        return contentValues;
    }

    /**
     * Joins ids with commas. For example, [3, 7, 12] gives "3,7,12", and [] gives "".
     */
    protected String buildArgumentIds(List<Long> argumentIds) {
        final StringBuffer buffer = new StringBuffer();
        for (Long argumentId : argumentIds) {
            buffer.append(String.valueOf(argumentId)).append(",");
        }
        if (buffer.length() > 0) {
            // Drops the trailing comma left by the loop; the length check keeps an empty list from
            // failing here.
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    @SuppressWarnings("unused")
    protected void deleteAll(Context context) {
        // A null selection deletes every category row.
        context.getContentResolver().delete(ArgumentCategoryTable.CONTENT_URI, null, null);
    }
}
