/*
 * Rewrites stored HTML in argument and news rows through ImageManager.updateHtml, writing back
 * only the columns it reports as changed. Both entry points first make sure the app's external
 * cache folder under Android/data exists with a .nomedia marker. sync also moves every file from
 * the internal files directory into that folder before walking the argument table. Each cursor row
 * becomes a ContentValues holding only changed columns, and the row is updated when that set is
 * non-empty; cursors are closed in finally blocks even when a query or update throws.
 */
package com.teltator.skepticalscience.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.util.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class ImageSyncManager {
    private final static String TAG = "ImageSyncManager";

    private final ImageManager imgMgr = new ImageManager();

    public void syncNews(Context context) {
        setupDirectory();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor news = null;

        try {
            news = contentResolver.query(NewsTable.CONTENT_URI, null, null, null, null);

            if (news != null) {
                while (news.moveToNext()) {
                    ContentValues updateValues = getUpdatedNewsHtml(context, news);

                    if (updateValues != null) {
                        // The update is keyed on the guid rather than on _id.
                        contentResolver.update(NewsTable.CONTENT_URI, updateValues,
                                "guid = ?", new String[]{news.getString(NewsTable.GUID_INDEX)});
                    }
                }
            }
        }
        finally {
            if (news != null) {
                news.close();
            }
        }
    }

    public void sync(Context context) {
        setupDirectory();
        moveOldImages(context);

        ContentResolver contentResolver = context.getContentResolver();
        Cursor arguments = null;

        try {
            arguments = contentResolver.query(ArgumentTable.CONTENT_URI, null, null, null, null);

            if (arguments != null) {
                while (arguments.moveToNext()) {
                    // Null means none of the three HTML columns changed, so no update is issued
                    // for this row.
                    ContentValues updateValues = getUpdatedHtml(context, arguments);

                    if (updateValues != null) {
                        contentResolver.update(ArgumentTable.CONTENT_URI, updateValues,
                                "_id = " + arguments.getLong(ArgumentTable._ID_INDEX), null);
                    }
                }
            }
        }
        finally {
            if (arguments != null) {
                arguments.close();
            }
        }
    }

    /**
     * Moves images from the old internal files directory to the external cache directory.
     */
    private void moveOldImages(Context ctx) {
        // Without mounted external storage nothing is moved and the old files stay where they are.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        File appDir = ctx.getFilesDir();
        File[] files = appDir.listFiles();

        if (files != null) {
            // Every entry listFiles returns is copied by name into the cache folder; an entry that
            // cannot be opened or copied is logged and left in place, and the loop goes on to the
            // next one.
            for (File file : files) {
                try {
                    File cacheFile = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.teltator.skepticalscience/cache/" + file.getName());
                    // The input is closed here too when the output cannot be opened.
                    FileInputStream in = new FileInputStream(file);
                    try {
                        copy(in, new FileOutputStream(cacheFile));
                    }
                    finally {
                        in.close();
                    }
                    // Reached only when the copy finished without an exception, so a failed copy
                    // never removes the source.
                    file.delete();
                }
                catch (Exception e) {
                    Log.w(TAG, "An error occured trying to move old assets " + e);
                }
            }
        }
    }

    /**
     * Closing the channels also closes the wrapped streams, so the output stream handed in is
     * closed here even when the copy fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        ReadableByteChannel src = Channels.newChannel(in);
        WritableByteChannel dest = Channels.newChannel(out);

        try {
            fastChannelCopy(src, dest);
        }
        finally {
            src.close();
            dest.close();
        }
    }

    public static void fastChannelCopy(final ReadableByteChannel src, final WritableByteChannel dest) throws IOException {
        // One 16 KiB direct buffer is reused for every read: read fills it, flip readies the bytes
        // for writing, and compact moves any bytes a partial write left behind to the front so
        // nothing is lost. For a 40 KiB input whose writes each drain the buffer, reads return 16,
        // 16 and 8 KiB before read returns -1.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
        while (src.read(buffer) != -1) {
            ((Buffer) buffer).flip();
            dest.write(buffer);
            buffer.compact();
        }
        ((Buffer) buffer).flip();
        // After end of stream the buffer is flipped once more and written until empty, so bytes
        // left by a last partial write are still sent.
        while (buffer.hasRemaining()) {
            dest.write(buffer);
        }
    }

    private void setupDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        File folder = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/com.teltator.skepticalscience/cache/");

        // mkdirs and createNewFile just return false when the folder or file already exists, so
        // repeating this on every sync changes nothing.
        folder.mkdirs();

        File noMedia = new File(folder, ".nomedia");

        try {
            noMedia.createNewFile();
        }
        catch (IOException e) {
            Log.w(TAG, "Failed to create nomedia file");
        }
    }

    private ContentValues getUpdatedNewsHtml(Context ctx, Cursor news) {
        ContentValues updateValues = new ContentValues();
        addIfUpdated(ctx, news, updateValues, "description", NewsTable.DESCRIPTION_INDEX);

        // An empty set becomes null so syncNews issues no update for this row.
        if (updateValues.size() <= 0) updateValues = null;

        return updateValues;
    }

    private ContentValues getUpdatedHtml(
            Context ctx,
            Cursor arguments) {
        ContentValues updateValues = new ContentValues();

        addIfUpdated(ctx, arguments, updateValues, "skeptics_say", ArgumentTable.SKEPTICS_SAY_INDEX);
        addIfUpdated(ctx, arguments, updateValues, "science_says", ArgumentTable.SCIENCE_SAYS_INDEX);
        addIfUpdated(ctx, arguments, updateValues, "detail", ArgumentTable.DETAIL_INDEX);

        if (updateValues.size() <= 0) updateValues = null;

        return updateValues;
    }

    /**
     * Reads the column at index, passes its HTML to updateHtml, and puts the returned text under
     * column only when the pair's first value is true; otherwise cv is left as it was.
     */
    private void addIfUpdated(Context ctx, Cursor c, ContentValues cv, String column, int index) {
        Pair<Boolean, String> p = imgMgr.updateHtml(
                ctx,
                c.getString(index));

        if (p.first) {
            cv.put(column, p.second);
        }
    }
}
