/*
 * Covers Main's five tabs, using rows inserted through the app's provider before Main starts. Each
 * test clears the first-run flag so no seeded rows mix in, opens one tab and runs the looper for
 * 1.2 s so its loaders deliver. It then checks the views and the intent that a tap starts, which
 * main records. The last two tests host the list fragments in a bare SherlockFragmentActivity to
 * check a search launch and a tap made before any load.
 */
package com.teltator.skepticalscience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.data.table.ReportTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Set by tab() and read by clicked(), so clicked works only after a tab has been opened.
     */
    private Main main;

    @Before
    public void notTheFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_run", false).commit();
    }

    /**
     * Takes column and value pairs: a Number is stored as a long and anything else as a String, so
     * a null value puts a null column. An odd count of arguments fails on the last index.
     */
    private static void insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Number) {
                values.put((String) columnsAndValues[i], ((Number) value).longValue());
            } else {
                values.put((String) columnsAndValues[i], (String) value);
            }
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * Every argument gets changed_at 1; a null rank leaves it out of the Top 10.
     */
    private static void argument(long id, String heading, long categoryId, Object rank) {
        insert(ArgumentTable.CONTENT_URI, "_id", id, "heading", heading, "argument_category_id", categoryId,
                "changed_at", 1, "most_used_argument", rank);
    }

    /** Starts Main, shows the tab and lets its loaders deliver. */
    private View tab(int position) {
        main = Robolectric.buildActivity(Main.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        // The pause lets the page's loaders deliver after the jump to the tab.
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
                .getView();
    }

    private static void idle() {
        // Runs the looper for 1.2 s of wall time, however soon the app goes quiet.
        long until = System.currentTimeMillis() + 1200;
        Host.idleUntil(() -> System.currentTimeMillis() > until);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt counts only the visible rows, so the flat position minus the first visible one
     * picks the view; with the top row visible, position 1 is child 1.
     */
    private Intent clicked(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void browseListsCategoriesWithTheirArgumentsAndOpensOneUnderItsHeading() {
        // Although this category lists its arguments as "4,3", the adapter shows 3 before 4.
        insert(ArgumentCategoryTable.CONTENT_URI, "heading", "It's the sun", "argument_ids", "4,3");
        insert(ArgumentCategoryTable.CONTENT_URI, "heading", "CO2 effects", "argument_ids", "5");
        argument(4, "It's cosmic rays", 1, null);
        // The heading's markup is rendered, so its text reads "It's the sun" with no tags.
        argument(3, "It's the <b>sun</b>", 1, null);
        argument(5, "CO2 lags temperature", 2, null);
        ExpandableListView list = (ExpandableListView) ((android.view.ViewGroup) tab(0)).getChildAt(0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // Four groups for two categories: the categories sit at groups 2 and 3.
        assertEquals(4, adapter.getGroupCount());
        assertEquals("It's the sun", text(adapter.getGroupView(2, false, null, list), R.id.title));
        assertEquals("CO2 effects", text(adapter.getGroupView(3, false, null, list), R.id.title));
        assertEquals(2, adapter.getChildrenCount(2));
        assertEquals("It's the sun", text(adapter.getChildView(2, 0, false, null, list), R.id.title));
        assertEquals("It's cosmic rays", text(adapter.getChildView(2, 1, true, null, list), R.id.title));

        // A child has a flat position only while its group is expanded; the idle lets the list lay
        // out the new rows.
        list.expandGroup(2);
        idle();
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1));
        Intent intent = clicked(list, position);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.teltator.skepticalscience.data/arguments/4", intent.getDataString());
        // The opened page is titled with the category heading.
        assertEquals("It's the sun", intent.getStringExtra("TITLE"));
    }

    @Test
    public void topTenShowsTheInitialSyncTextUntilRanksArriveThenTheRankedArguments() {
        // With a sync marked running and no ranked argument, the tab shows the initial-sync
        // message in place of the barometer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sync_running", true).commit();
        argument(7, "Unranked", 1, null);
        View view = tab(1);
        assertEquals(View.GONE, view.findViewById(R.id.top10_barometer).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(android.R.id.empty).getVisibility());
        assertEquals(main.getString(R.string.most_used_initial_sync), text(view, R.id.empty_text));

        // Ranks inserted while the tab is open reach it through its loader; rank 1 fills the first
        // slot and rank 2 the second.
        argument(3, "It's the sun", 1, 2);
        argument(1, "Climate's changed before", 1, 1);
        Host.idleUntil(() -> view.findViewById(R.id.top10_barometer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(android.R.id.empty).getVisibility());
        assertEquals("Climate's changed before", text(view, R.id.top10_1));
        assertEquals("It's the sun", text(view, R.id.top10_2));

        view.findViewById(R.id.top10_2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("content://com.teltator.skepticalscience.data/arguments/3", intent.getDataString());
        // The title names the slot that was tapped.
        assertEquals("Top 10 - #2", intent.getStringExtra("TITLE"));
    }

    @Test
    public void reportsListCountsAndOpenTheArgumentTitledByItsCount() {
        argument(1, "Climate's changed before", 1, null);
        argument(3, "It's the sun", 1, null);
        // Two reports give three list rows, with the reports at positions 1 and 2.
        insert(ReportTable.CONTENT_URI, "argument_id", 3, "report_count", 1);
        insert(ReportTable.CONTENT_URI, "argument_id", 1, "report_count", 4);
        ListView list = (ListView) tab(2).findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        assertEquals("It's the sun", text(list.getChildAt(1), R.id.argument_heading));
        assertEquals("1", text(list.getChildAt(1), R.id.report_count));

        Intent intent = clicked(list, 1);
        assertEquals("content://com.teltator.skepticalscience.data/arguments/3", intent.getDataString());
        assertEquals("Reported once.", intent.getStringExtra("TITLE"));
        // A count of 1 is titled "Reported once.", and higher counts "Reported n times.".
        assertEquals("Reported 4 times.", clicked(list, 2).getStringExtra("TITLE"));
    }

    @Test
    public void newsListsNewestFirstWithUnreadMarkersAndOpensAnItem() {
        // Published dates are stored in the yyyy-MM-dd kk:mm:ss form, and the rows are inserted
        // out of date order to check the sort.
        insert(NewsTable.CONTENT_URI, "guid", "a", "title", "Older", "publishedDate", "2026-12-01 08:00:00", "read", 1);
        insert(NewsTable.CONTENT_URI, "guid", "b", "title", "Newest", "publishedDate", "2026-12-10 21:30:00", "read", 0);
        insert(NewsTable.CONTENT_URI, "guid", "c", "title", "Middle", "publishedDate", "2026-12-05 18:45:00", "read", 0);
        View view = tab(3);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The heading counts the two rows with read 0.
        assertEquals("Recent News (2 unread)", text(view, R.id.news_heading));
        assertEquals("Newest", text(list.getChildAt(1), R.id.title));
        // The stored date is shown as short weekday, short month, day, year and 12-hour time with
        // AM or PM.
        assertEquals("Thu Dec 10, 2026 9:30PM", text(list.getChildAt(1), R.id.published_date));
        // Only unread rows get a background on their read flag.
        assertNotNull(list.getChildAt(1).findViewById(R.id.read_flag).getBackground());
        assertEquals("Older", text(list.getChildAt(3), R.id.title));
        assertNull(list.getChildAt(3).findViewById(R.id.read_flag).getBackground());

        Intent intent = clicked(list, 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The test expects the second insert, Newest, to be news item 2.
        assertEquals("content://com.teltator.skepticalscience.data/news/2", intent.getDataString());
        // A news item's page is titled with its formatted date.
        assertEquals("Thu Dec 10, 2026 9:30PM", intent.getStringExtra("TITLE"));
    }

    @Test
    public void aboutShowsTheVersionAndNeverBeforeTheFirstSync() {
        // With no completed sync, the last update reads Never.
        assertEquals("Version: 1.2 (build 12)\nLast content update: Never",
                text(tab(4), R.id.about_the_android_app_text));
    }

    /** Adds the fragments to an activity started with the intent, without letting their loaders deliver. */
    private static SherlockFragmentActivity host(Intent intent, Fragment... fragments) {
        // A bare activity with the given intent, so none of Main's own handling runs;
        // executePendingTransactions makes each fragment's view exist on return.
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class, intent).setup().get();
        FragmentManager manager = host.getSupportFragmentManager();
        for (Fragment fragment : fragments) {
            manager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        manager.executePendingTransactions();
        return host;
    }

    @Test
    public void underASearchLaunchTheListTabsHandTheSearchOnAndLoadNothing() {
        // Under a search intent the list fragments start SearchListActivity instead of loading.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sun");
        SherlockFragmentActivity host = host(search, new BrowseArgumentsFragment(), new ReportsFragment(),
                new NewsFragment());
        idle();
        assertEquals(SearchListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTopTenTapBeforeTheFirstLoadOpensNothing() {
        MostUsedArgumentsFragment top10 = new MostUsedArgumentsFragment();
        // A null intent and no idle mean the tap comes before the first load delivers, and it must
        // start nothing.
        SherlockFragmentActivity host = host(null, top10);
        top10.getView().findViewById(R.id.top10_1).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
