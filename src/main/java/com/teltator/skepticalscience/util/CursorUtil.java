package com.teltator.skepticalscience.util;

import android.database.Cursor;

public final class CursorUtil {

	/**
	 * The index of the named column in the cursor; an unknown name throws IllegalArgumentException.
	 */
	public static int getColumnIndex(final String column, final Cursor cursor) {
		return cursor.getColumnIndexOrThrow(column);
	}

}
