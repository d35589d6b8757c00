/*
 * Robolectric tests that run the app's sync managers against a local HTTP server on port 80, which
 * is started before each test and stopped after it. Each test seeds the content provider tables
 * through the application's ContentResolver, runs one sync manager (or the full sync started
 * through Main and Host), then reads columns back with rows() and compares them in query order.
 * The server's report counter is read back through stub.reportsFor to check what the report sync
 * sent.
 */
package com.teltator.skepticalscience.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.database.Cursor;

import com.teltator.skepticalscience.Constants;
import com.teltator.skepticalscience.Host;
import com.teltator.skepticalscience.Main;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.data.table.ReportTable;
import com.teltator.skepticalscience.dao.ReportDao;
import com.teltator.skepticalscience.domain.ArgumentCategory;
import com.teltator.skepticalscience.syncservice.ISyncListener;
import com.teltator.skepticalscience.syncservice.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Created fresh for every test and stopped in stopStub, so port 80 is free again when the next
     * test binds it.
     */
    private WebServiceStub stub;
    /**
     * JUnit builds a new test instance per test method, so this list only holds the callbacks of
     * the running test, in the order they came.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void startStub() throws Exception {
        // The constructor loads the server's data and starts serving at once, so the server
        // answers before any test body runs.
        stub = new WebServiceStub(80);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Reads one column of every row as strings, in the given sort order; a null order leaves the
     * provider's default order. getColumnIndexOrThrow throws IllegalArgumentException if the
     * column does not exist.
     */
    private List<String> rows(Uri uri, String column, String order) {
        List<String> values = new ArrayList<String>();
        // A null projection selects all columns.
        Cursor cursor = resolver().query(uri, null, null, null, order);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void syncStartedByMainFillsTheTables() {
        // Any error callback adds "error", which would break the exact list expected below.
        SyncService.addListener(new ISyncListener() {
            public void onSyncStarted() { events.add("started"); }
            public void onSyncComplete() { events.add("complete"); }
            public void onSyncError(Throwable e) { events.add("error"); }
        });
        // One pending report of 12 for argument 6; the server adds one per accepted request, so
        // stub.reportsFor(6) reaching 12 means twelve separate sends.
        ContentValues report = new ContentValues();
        report.put("argument_id", 6);
        report.put("report_count", 12);
        Robolectric.buildActivity(Main.class).setup();
        resolver().insert(ReportTable.CONTENT_URI, report);
        Host.runStartedSync();

        // Exactly one start and one completion, with no error in between.
        assertEquals(List.of("started", "complete"), events);
        assertEquals(List.of("Climate's changed before", "It's the sun", "CO2 effects"),
                rows(ArgumentCategoryTable.CONTENT_URI, "heading", null));
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), rows(ArgumentTable.CONTENT_URI, "_id", null));
        // Ranked before the reports go up, so the stand-in's own uses decide.
        assertEquals(List.of("1", "3", "5", "2", "4", "6"),
                rows(ArgumentTable.CONTENT_URI, "_id", "most_used_argument"));
        assertEquals(12, stub.reportsFor(6));
        // All 12 reports count as sent once every request succeeded.
        assertEquals(List.of("12"), rows(ReportTable.CONTENT_URI, "reports_sent", null));
        assertEquals(4, rows(NewsTable.CONTENT_URI, "guid", null).size());
    }

    /**
     * The explicit _id ties the row to the server's argument id; changedAt is what the argument
     * sync compares with the server's changed-at.
     */
    private void insertArgument(long id, String heading, long changedAt, long categoryId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("heading", heading);
        values.put("changed_at", changedAt);
        values.put("argument_category_id", categoryId);
        resolver().insert(ArgumentTable.CONTENT_URI, values);
    }

    /**
     * argumentIds is a comma-separated id list such as "1,2".
     */
    private void insertCategory(String heading, String argumentIds) {
        ContentValues values = new ContentValues();
        values.put("heading", heading);
        values.put("argument_ids", argumentIds);
        resolver().insert(ArgumentCategoryTable.CONTENT_URI, values);
    }

    @Test
    public void argumentsAreFetchedOnlyWhenTheServerHasANewerOne() {
        insertCategory("Climate's changed before", "1,2");
        insertArgument(1, "Kept", 1300000000, 1);
        insertArgument(2, "Stale", 1200000000, 1);
        new ArgumentSyncManager().sync(RuntimeEnvironment.getApplication());
        // Arrays.asList is needed because List.of rejects null elements. Row 1 keeps a null
        // skeptics_say, so only row 2, whose changed_at is older, had its full content fetched.
        assertEquals(Arrays.asList(null, "Natural cycles explain the warming."),
                rows(ArgumentTable.CONTENT_URI, "skeptics_say", null));
    }

    @Test
    public void categoriesGoneFromTheServerAreDeleted() {
        insertCategory("It's the sun", "3");
        insertCategory("Retired category", "9");
        new ArgumentCategorySyncManager().sync(RuntimeEnvironment.getApplication());
        assertEquals(List.of("It's the sun", "Climate's changed before", "CO2 effects"),
                rows(ArgumentCategoryTable.CONTENT_URI, "heading", null));
        // The kept row's ids went from "3" to the server's "3,4".
        assertEquals(List.of("3,4"), rows(ArgumentCategoryTable.CONTENT_URI, "argument_ids", null).subList(0, 1));
    }

    @Test
    public void newsIsTrimmedToTheCacheSizeKeepingTheNewest() {
        // The cache size is stored as a String; commit() writes synchronously, so the sync sees
        // the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("news_cache_size", "2").commit();
        new NewsSyncManager().sync(RuntimeEnvironment.getApplication());
        // With a size of 2, only the two newest items by publishedDate remain.
        assertEquals(List.of("Record ocean heat content", "Sea ice at a new low"),
                rows(NewsTable.CONTENT_URI, "title", "publishedDate DESC"));
    }

    @Test
    public void withTheServiceDownTheTablesStayAsTheyWere() {
        insertCategory("Climate's changed before", "1");
        insertArgument(1, "Offline copy", 1, 1);
        // Stopped before any sync, so every request fails; the sync calls must return without
        // throwing and leave local rows untouched.
        stub.stop();
        Context context = RuntimeEnvironment.getApplication();
        new ArgumentCategorySyncManager().sync(context);
        new ArgumentSyncManager().sync(context);
        new NewsSyncManager().sync(context);
        assertEquals(List.of("Climate's changed before"), rows(ArgumentCategoryTable.CONTENT_URI, "heading", null));
        assertEquals(List.of("Offline copy"), rows(ArgumentTable.CONTENT_URI, "heading", null));
        assertEquals(List.of(), rows(NewsTable.CONTENT_URI, "title", null));
    }

    @Test
    public void imageSyncCachesTheImagesAndRewritesTheirSrc() {
        Host.mountExternalStorage();
        insertCategory("Climate's changed before", "1");
        insertArgument(1, "Climate's changed before", 1300000000, 1);
        ContentValues values = new ContentValues();
        // Two absolute image URLs, one under /images and one under /pics with a subfolder.
        values.put("detail", "<p>Past</p><img src=\"http://www.climate-rebuttals.example/images/past_climate.png\"/>"
                + "<img src=\"http://www.climate-rebuttals.example/pics/1998/ocean_heat.png\"/>");
        // A null selection updates every row; only argument 1 exists here.
        resolver().update(ArgumentTable.CONTENT_URI, values, null, null);
        new ImageSyncManager().sync(RuntimeEnvironment.getApplication());
        // Host and first path segment are dropped from each src: ".../images/past_climate.png"
        // becomes "past_climate.png" and ".../pics/1998/ocean_heat.png" becomes
        // "1998/ocean_heat.png", the same relative paths used for the saved files below.
        assertEquals(List.of("<p>Past</p><img src=\"past_climate.png\"/><img src=\"1998/ocean_heat.png\"/>"),
                rows(ArgumentTable.CONTENT_URI, "detail", null));
        // File.length() is 0 for a missing file, so a positive length shows the image was written.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                Constants.EXTERNAL_IMAGE_PATH + "past_climate.png").length() > 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                Constants.EXTERNAL_IMAGE_PATH + "1998/ocean_heat.png").length() > 0);
    }

    @Test
    public void aCategoryWithoutArgumentsIsStoredAndTheArgumentSyncPassesOverIt() {
        // No argument ids are set on this category.
        ArgumentCategory empty = new ArgumentCategory();
        empty.heading = "Coming soon";
        // This overload stores the given categories instead of fetching them.
        new ArgumentCategorySyncManager().sync(RuntimeEnvironment.getApplication(), List.of(empty));
        new ArgumentSyncManager().sync(RuntimeEnvironment.getApplication());
        // A category with no arguments is stored with an empty id list, and the argument sync then
        // has nothing to fetch.
        assertEquals(List.of(""), rows(ArgumentCategoryTable.CONTENT_URI, "argument_ids", null));
        assertEquals(List.of(), rows(ArgumentTable.CONTENT_URI, "_id", null));
    }

    @Test
    public void aReportWhoseSendFailedStaysUnsent() throws Exception {
        insertArgument(6, "CO2 lags temperature", 1, 3);
        ContentValues report = new ContentValues();
        report.put("argument_id", 6);
        report.put("report_count", 2);
        resolver().insert(ReportTable.CONTENT_URI, report);
        ReportSyncManager manager = new ReportSyncManager();
        // Swaps the private reportDao field by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field dao = ReportSyncManager.class.getDeclaredField("reportDao");
        dao.setAccessible(true);
        // An array, because a lambda can only capture effectively final locals but may change
        // their contents.
        int[] sends = {0};
        // The first send fails, the second goes through.
        dao.set(manager, (ReportDao) (deviceId, argumentId, longitude, latitude) -> ++sends[0] > 1);
        manager.sync(RuntimeEnvironment.getApplication());
        // Of the 2 reports queued, only the second send succeeded, so reports_sent is 1: the sync
        // goes on after a failed send and counts only the ones that went through.
        assertEquals(List.of("1"), rows(ReportTable.CONTENT_URI, "reports_sent", null));
    }
}
