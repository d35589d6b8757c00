/*
 * Turns a files-URI path into an image file and opens it read-only, trying the external cache copy
 * first, then the app's own copy when the image manager reports one, then the manager's last
 * fallback. Only openFile does any work: query and insert return null, and delete and update
 * report zero rows.
 */
package com.teltator.skepticalscience.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.teltator.skepticalscience.Constants;
import com.teltator.skepticalscience.util.ImageManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the images the pages name as content://com.teltator.skepticalscience.files/<file>: from
 * the external image cache, else from the app's own files, else downloaded by the image manager.
 */
public class ImageFileProvider extends ContentProvider {

	private final ImageManager imageManager = new ImageManager();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Drops the leading slash, so the path "/cached.png" gives the name "cached.png".
		final String file = uri.getPath().substring(1);

		// The name is appended to the prefix by string concatenation, so any separator must come
		// from the prefix.
		File image = new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_IMAGE_PATH + file);
		if (!image.exists()) {
			if (imageManager.userDataExists(getContext(), file)) {
				image = new File(getContext().getFilesDir(), file);
			} else {
				image = imageManager.getLastHope(getContext(), file);
			}
		}
		if (image == null) {
			throw new FileNotFoundException("No image " + file);
		}
		// The requested mode is ignored; every file opens read-only.
		return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
