/*
 * Builds an argument's web page URL by putting its numeric id into the query.
 */
package com.teltator.skepticalscience.util;

public final class UrlHelper {

	private static final String BY_ID_URL = "http://www.climate-rebuttals.example/argument.php?a=%d";

	public static String getArgumentIdUrl(final long argumentId) {
		return String.format(BY_ID_URL, argumentId);
	}

}
