package com.teltator.skepticalscience.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageManager {

	private static final String TAG = "ImageManager";

	/**
	 * Captures the src value of each img tag, single or double quoted. The last group holds the
	 * URL.
	 */
	private static final Pattern IMAGE_TAG_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE
			| Pattern.MULTILINE | Pattern.DOTALL);

	private static final String[] IMAGE_PREFIXES = new String[] { "http://www.climate-rebuttals.example/images/",
			"http://www.climate-rebuttals.example/pics/", "http://www.climate-rebuttals.example/graphics/" };

	/**
	 * Both quote styles, so the prefix is stripped however the src value was quoted.
	 */
	private static final String[] ATTRIBUTE_PREFIXES = new String[] { "src=\"", "src='" };

	/**
	 * Updates the document passed to look for <img> tags and cache them on the device.
	 * 
	 * @param ctx
	 *            Context
	 * @param doc
	 *            Document to search for image tags
	 * @return true if there is image tags, the images have been cached and the html modified to reference these images
	 */
	public Pair<Boolean, String> updateHtml(final Context ctx, final String doc) {
		boolean modified = false;

		if (doc == null || doc.length() == 0) {
			return new Pair<Boolean, String>(false, "");
		}

		final StringBuffer html = new StringBuffer(doc);

		// Without mounted external storage nothing is downloaded, and the html comes back
		// unchanged with false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// check if images available
			Matcher m = IMAGE_TAG_PATTERN.matcher(doc);
			boolean downloadSuccessful = true;

			// download images if required
			while (m.find()) {
				final String name = m.group(m.groupCount());

				for (final String prefix : IMAGE_PREFIXES) {
					if (name.indexOf(prefix) >= 0) {
						// we have a match
						final String file = name.substring(prefix.length());
						final File cacheFile = new File(Environment.getExternalStorageDirectory(),
								"/Android/data/com.teltator.skepticalscience/cache/" + file);
						final File cacheDir = new File(Environment.getExternalStorageDirectory(),
								"/Android/data/com.teltator.skepticalscience/cache/");

						// Skips names that resolve outside the cache directory, such as ones
						// containing "../".
						if (!isWithin(cacheDir, cacheFile)) {
							continue;
						}

						// Already cached on external storage, or present in the app's private
						// files.
						if (cacheFile.exists() || userDataExists(ctx, file)) {
							continue;
						}

						// One failed download keeps every prefix in place, so the html still
						// points at the remote images.
						downloadSuccessful &= downloadImage(prefix + file, cacheFile);
					}
				}
			}

			// remove images from the document
			if (downloadSuccessful) {
				// loop through image prefix and attribute prefix combinations
				for (final String imagePrefix : IMAGE_PREFIXES) {
					for (final String attrPrefix : ATTRIBUTE_PREFIXES) {
						int start;
						// Repeats until no occurrence is left; src="prefix/a/b.png" becomes
						// src="a/b.png".
						while ((start = html.indexOf(attrPrefix + imagePrefix)) > -1) {
							modified = true;
							// Deletes only the prefix and keeps the quote and the relative path.
							html.delete(start + attrPrefix.length(), start + attrPrefix.length() + imagePrefix.length());
						}
					}
				}
			}
		}

		return new Pair<Boolean, String>(modified, html.toString());
	}

	/**
	 * Download the images specified to a local cache.
	 * 
	 * @param url
	 *            URL of the image
	 * @param cacheFile
	 *            Location the image is to be stored
	 * @return true if the download was successful
	 */
	private boolean downloadImage(final String url, final File cacheFile) {
		Log.d(TAG, "Downloading image " + url);
		HttpEntity entity = null;
		FileOutputStream os = null;

		try {
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			final HttpUriRequest httpRequest = new HttpGet(url);

			// execute the request
			final HttpResponse httpResponse = httpClient.execute(httpRequest);

			// check status code
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Taken for every status, so finally consumes it and the connection is released.
			entity = httpResponse.getEntity();

			// Only a 2xx response creates the file; any other status returns false.
			if (statusCode >= 200 && statusCode < 300) {
				// valid response

				// get the content
				final InputStream is = entity.getContent();
				// A name with a subfolder needs that folder, as does a cache folder not yet made.
				cacheFile.getParentFile().mkdirs();
				os = new FileOutputStream(cacheFile);

				final byte[] buff = new byte[1024];
				int len;
				while ((len = is.read(buff)) != -1) { // the input stream returns -1 when there are no more characters
					os.write(buff, 0, len);
				}
				os.flush();
				os.close();
				is.close();

				return true;
			}

			// invalid response
			Log.e(TAG, "Bad response from server, code: " + statusCode);

		} catch (final EOFException e) {
			Log.w(TAG, "No response for image " + url);
		} catch (final Exception e) {
			Log.e(TAG, "An error occurred calling end point " + url, e);
		} finally {
			if (entity != null) {
				// close entity
				try {
					// Releases the connection whether or not the body was read to the end.
					entity.consumeContent();
				} catch (final Exception ex) {
					Log.w(TAG, "Could not close http entity");
				}
			}
		}

		// A failed copy leaves no partial file behind to be taken for a cached image.
		if (os != null) {
			try {
				os.close();
			} catch (final IOException e) {
				Log.w(TAG, "Could not close " + cacheFile);
			}
			cacheFile.delete();
		}

		return false;
	}

	/**
	 * True when the file can be opened from the app's private files directory.
	 */
	public boolean userDataExists(final Context ctx, final String file) {
		boolean exists;
		try {
			final FileInputStream fis = ctx.openFileInput(file);
			fis.close();
			exists = true;
		} catch (final IOException e) {
			exists = false;
		} catch (final IllegalArgumentException e) {
			// A name with a subfolder is never among the private files.
			exists = false;
		}
		return exists;
	}

	/**
	 * Downloads into the internal cache, trying each prefix in order until one succeeds. Returns
	 * null if none succeeds or the name escapes the cache directory.
	 */
	public File getLastHope(final Context ctx, final String fileName) {
		final File file = new File(ctx.getCacheDir(), fileName);
		if (!isWithin(ctx.getCacheDir(), file)) {
			return null;
		}
		for (final String prefix : IMAGE_PREFIXES) {
			if (downloadImage(prefix + fileName, file)) {
				return file;
			}
		}
		return null;
	}

	private static boolean isWithin(final File base, final File file) {
		try {
			// The trailing separator stops a sibling such as "cache2" from matching the base
			// "cache".
			final String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (final IOException e) {
			return false;
		}
	}

}
