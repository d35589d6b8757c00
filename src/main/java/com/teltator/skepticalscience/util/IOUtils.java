/*
 * Drains a stream into a StringBuilder 4096 characters at a time, decoding UTF-8. The finally
 * block closes the reader even when reading fails, and an IOException leaves as an unchecked
 * RuntimeException.
 */
package com.teltator.skepticalscience.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class IOUtils {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static StringBuilder readContent(final InputStream in) {
		final StringBuilder content = new StringBuilder();
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				final char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					content.append(buffer, 0, read);
				}
			} finally {
				reader.close();
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		return content;
	}

}
