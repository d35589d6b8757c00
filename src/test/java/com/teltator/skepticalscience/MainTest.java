/*
 * Starts Main with no preferences set, then checks the five tab titles and that the first run
 * seeds arguments into the provider and into the Browse list.
 */
package com.teltator.skepticalscience;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teltator.skepticalscience.data.table.ArgumentTable;

import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsTheFiveTabs() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabPageIndicator indicator = (TabPageIndicator) main.findViewById(R.id.indicator);
        // The indicator's first child holds one TextView per tab, in pager order.
        ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Browse", "Top 10", "Reports", "News", "About"), titles);
    }

    @Test
    public void firstRunSeedsTheArgumentsThatBrowseLists() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        long until = System.currentTimeMillis() + 1500;
        // Waits until the first run clears its flag and at least 1.5 s have passed, so the seeded
        // rows have reached the Browse loader.
        Host.idleUntil(() -> !prefs.getBoolean("first_run", true) && System.currentTimeMillis() > until);

        Cursor arguments = main.getContentResolver().query(ArgumentTable.CONTENT_URI, null, null, null, null);
        // The first run seeds exactly six arguments.
        assertEquals(6, arguments.getCount());
        arguments.close();
        ViewGroup page = (ViewGroup) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        ExpandableListAdapter adapter = ((ExpandableListView) page.getChildAt(0)).getExpandableListAdapter();
        List<String> headings = new ArrayList<String>();
        // Reading from group 2 on and expecting three headings means the adapter must have exactly
        // five groups.
        for (int group = 2; group < adapter.getGroupCount(); group++) {
            View row = adapter.getGroupView(group, false, null, page);
            headings.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of("Climate's changed before", "It's the sun", "CO2 effects"), headings);
        // The first category, group 2, must hold two of the seeded arguments.
        assertEquals(2, adapter.getChildrenCount(2));
    }
}
