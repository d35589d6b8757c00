/*
 * Exercises the pages that show one argument or news item in a WebView, the data provider's item
 * URIs, the files provider and image enlarging. A fresh WebServiceStub on port 80 runs for each
 * test, so the report sends and the image fetch reach a server. Rows are inserted through the
 * app's content resolver, so the app's own providers store them.
 */
package com.teltator.skepticalscience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.data.table.ReportTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private WebServiceStub stub;

    @Before
    public void startStub() throws Exception {
        stub = new WebServiceStub(80);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static Uri insert(Uri uri, ContentValues values) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * Reads one column of the first matching row; the query must match at least one row.
     */
    private static String column(Uri uri, String column, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        cursor.close();
        return value;
    }

    /**
     * Waits until the WebView has been given HTML, then checks that the base is the files provider
     * root, so a relative src such as solar.png is fetched through that provider.
     */
    private static String page(BaseViewActivity activity) {
        Host.idleUntil(() -> shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) activity.findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL();
        assertEquals("content://com.teltator.skepticalscience.files/", load.baseUrl);
        return load.data;
    }

    /**
     * Stores argument 3 with an image in its detail and opens its page with a TITLE extra, which
     * becomes the activity title.
     */
    private static ViewArgumentActivity argumentPage() {
        ContentValues argument = new ContentValues();
        argument.put("_id", 3L);
        argument.put("heading", "It's the sun");
        argument.put("skeptics_say", "The sun drives it.");
        argument.put("science_says", "The sun has cooled slightly.");
        argument.put("detail", "<img src=\"solar.png\"/>");
        insert(ArgumentTable.CONTENT_URI, argument);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.teltator.skepticalscience.data/arguments/3"))
                .putExtra("TITLE", "Top 10 - #1");
        return Robolectric.buildActivity(ViewArgumentActivity.class, intent).setup().get();
    }

    @Test
    public void argumentPageShowsItsFieldsAndReportRaisesTheCountAndSendsIt() {
        ViewArgumentActivity activity = argumentPage();
        String page = page(activity);
        assertTrue(page, page.contains("<h2>It's the sun</h2>"));
        assertTrue(page.contains("The sun drives it.") && page.contains("The sun has cooled slightly."));
        // The detail's HTML passes through unchanged, and no "${" sequence may survive into the
        // page.
        assertTrue(page.contains("<img src=\"solar.png\"/>") && !page.contains("${"));
        assertEquals("Top 10 - #1", activity.getTitle().toString());

        // Each Report tap reaches the stub once: two taps give a count of 2 there and a
        // report_count of 2 in the report table.
        shadowOf(activity).clickMenuItem(R.id.report);
        Host.idleUntil(() -> stub.reportsFor(3) == 1);
        shadowOf(activity).clickMenuItem(R.id.report);
        Host.idleUntil(() -> stub.reportsFor(3) == 2);
        assertEquals("2", column(ReportTable.CONTENT_URI, "report_count", "argument_id = 3"));
        // reports_sent is polled rather than read once, and must also reach 2.
        Host.idleUntil(() -> "2".equals(column(ReportTable.CONTENT_URI, "reports_sent", "argument_id = 3")));

        shadowOf(activity).clickMenuItem(R.id.open_in_browser);
        // Open in browser starts a view of the argument's web page, keyed by its id 3.
        assertEquals("http://www.climate-rebuttals.example/argument.php?a=3",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.copy_web_address);
        assertEquals(activity.getString(R.string.web_address_copied), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item finishes the page.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anArgumentQueriedByItsUriKeepsASelectionWithArguments() {
        ContentValues argument = new ContentValues();
        argument.put("_id", 3L);
        argument.put("heading", "It's the sun");
        insert(ArgumentTable.CONTENT_URI, argument);
        // The id in the URI and the caller's "heading = ?" selection with its argument both apply,
        // so exactly argument 3 matches.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.teltator.skepticalscience.data/arguments/3"), null, "heading = ?",
                new String[] {"It's the sun"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void newsPageShowsTheItemAndMarksItRead() {
        ContentValues news = new ContentValues();
        news.put("guid", "g1");
        news.put("title", "Sea ice at a new low");
        news.put("description", "<p>Lowest extent.</p>");
        news.put("link", "http://www.climate-rebuttals.example/news.php?n=2");
        // The row starts unread; opening the page must set read to 1.
        news.put("read", false);
        Uri uri = insert(NewsTable.CONTENT_URI, news);
        ViewNewsActivity activity = Robolectric.buildActivity(ViewNewsActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        String page = page(activity);
        assertTrue(page.contains("<h2>Sea ice at a new low</h2>") && page.contains("<p>Lowest extent.</p>"));
        assertEquals("1", column(uri, "read", null));
    }

    @Test
    public void filesProviderServesACachedImageAndFetchesAMissingOne() throws Exception {
        Host.mountExternalStorage();
        // A three-byte file already in the external image cache is returned as is.
        File cached = new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_IMAGE_PATH + "cached.png");
        // mkdirs creates the cache directory if the storage does not have it yet.
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        assertEquals(3, read("content://com.teltator.skepticalscience.files/cached.png"));
        // ocean_heat.png is in no cache, so the provider falls back and must return as many bytes
        // as the stub's file of that name.
        assertEquals(new File("stubs/data/pics/ocean_heat.png").length(),
                read("content://com.teltator.skepticalscience.files/ocean_heat.png"));
    }

    /**
     * openInputStream on the files URI goes through the provider's openFile; the result is the
     * number of bytes read.
     */
    private static long read(String uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void enlargeImageOpensTheFilesUriOrSaysNothingCanShowIt() {
        ViewArgumentActivity activity = argumentPage();
        // No activity handles viewing an image yet, so enlarging only shows the no-handler toast.
        activity.enlargeImage("solar.png");
        // A condition that is already true skips the wait and just idles the main looper once,
        // running what the call posted.
        Host.idleUntil(() -> true);
        assertEquals(activity.getString(R.string.no_handler_message), ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("content://com.teltator.skepticalscience.files/solar.png"), "image/*");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "image.viewer";
        viewer.activityInfo.name = "image.viewer.View";
        // Registers a viewer for exactly this action, URI and type, so the second call finds a
        // handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        activity.enlargeImage("solar.png");
        Host.idleUntil(() -> true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.teltator.skepticalscience.files/solar.png", started.getDataString());
        assertEquals("image/*", started.getType());
    }
}
