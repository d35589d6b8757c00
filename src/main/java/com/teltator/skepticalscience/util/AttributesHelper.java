package com.teltator.skepticalscience.util;

import org.xml.sax.Attributes;

public final class AttributesHelper {

	/**
	 * Add the attribute values to the string builder provided
	 */
	public static void appendString(final Attributes atts, final StringBuilder sb) {
		final int count = atts.getLength();
		for (int i = 0; i < count; i++) {
			// Each pair is written as name="value" followed by a space.
			sb.append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append("\" ");
		}
	}

}
