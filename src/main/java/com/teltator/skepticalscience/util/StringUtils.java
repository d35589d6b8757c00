package com.teltator.skepticalscience.util;

import android.database.Cursor;
import android.util.Log;

public final class StringUtils {

	private static final String TAG = "StringUtils";

	/**
	 * Compare two strings to see if they are equal, treats null as equal.
	 */
	public static boolean equals(final String act, final String exp) {
		// act is same object as exp, both null, or is equal
		return (act == exp) ? true : (act == null) ? false : act.equals(exp);
	}

	/**
	 * Compare a cursor string to see if they are equal, treats null as equal and returns false for exceptions.
	 */
	public static boolean equals(final Cursor actual, final int index, final String expected) {
		boolean equal = false;

		// A null cursor equals only a null expected string; with a non-null string the result is
		// false.
		if (actual == null && expected == null) {
			equal = true;
		} else if (actual != null) { // treat invalid cursor as false
			try {
				// A null column matches a null expected string. A bad index or closed cursor is
				// caught and gives false.
				equal = equals(actual.getString(index), expected);
			} catch (final Exception e) {
				// unexpected exception comparing cursor string
				// should never get here, but it's better than failing with an exception
				Log.d(TAG, "Comparison of cursor string failed because of " + e.getMessage());
			}
		}

		return equal;

	}

}
