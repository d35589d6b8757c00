/*
 * Searches over a fixed set of rows: before each test the first-run flag is cleared, so Main seeds
 * nothing, and category 2 gets arguments 3, 4 and 5. The tests follow a typed search from Main to
 * the result list and on to an argument. They also follow a chosen suggestion from Main to the
 * argument page, and send a suggestion query that holds an apostrophe.
 */
package com.teltator.skepticalscience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.skepticalscience.data.SkepticalScienceDataProvider;
import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void arguments() {
        // commit writes synchronously, so the flag is set before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_run", false).commit();
        ContentValues category = new ContentValues();
        category.put("_id", 2L);
        category.put("heading", "It's the sun");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ArgumentCategoryTable.CONTENT_URI, category);
        argument(3, "It's the sun");
        argument(4, "It's cosmic rays");
        // Only ids 3 and 5 contain "sun"; id 4 is there to be left out.
        argument(5, "The sun went quiet");
    }

    private static void argument(long id, String heading) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("heading", heading);
        values.put("argument_category_id", 2L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ArgumentTable.CONTENT_URI, values);
    }

    @Test
    public void searchListsTheMatchingArgumentsWithTheirCategoryAndOpensOne() {
        // The query "Sun" differs in case from both headings it must find, so the match has to
        // ignore case.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Sun");
        // Only create() runs, because Main forwards the search and finishes during creation.
        Main main = Robolectric.buildActivity(Main.class, search).create().get();
        assertTrue(main.isFinishing());
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), list.getComponent().getClassName());

        SearchListActivity results = Robolectric.buildActivity(SearchListActivity.class, list).setup().get();
        ListView listView = results.getListView();
        assertEquals("Search results for \"Sun\"", ((TextView) results.findViewById(R.id.heading)).getText().toString());
        assertEquals(2, listView.getCount());
        assertEquals("It's the sun", ((TextView) listView.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // text2 shows the argument's category heading, which here equals the argument's own
        // heading.
        assertEquals("It's the sun", ((TextView) listView.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("The sun went quiet", ((TextView) listView.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // Position 1 is "The sun went quiet", so the click opens argument 5.
        listView.performItemClick(listView.getChildAt(1), 1, listView.getItemIdAtPosition(1));
        assertEquals("content://com.teltator.skepticalscience.data/arguments/5",
                shadowOf(results).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSuggestionOpensItsArgument() {
        Intent suggestion = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.teltator.skepticalscience.data/arguments/4"));
        // A VIEW intent on an argument URI, as a picked suggestion sends, is handed on to
        // ViewArgumentActivity with the same URI, and Main finishes.
        Main main = Robolectric.buildActivity(Main.class, suggestion).create().get();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewArgumentActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("content://com.teltator.skepticalscience.data/arguments/4", view.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void suggestionsAnswerAQueryHoldingAQuote() {
        // The suggestion URI is the provider URI plus the search-suggest path plus the typed text.
        // The apostrophe in "it's" must not break the query, which matches arguments 3 and 4, with
        // 3 first.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(Uri.withAppendedPath(SkepticalScienceDataProvider.CONTENT_URI,
                        SearchManager.SUGGEST_URI_PATH_QUERY), "it's"), null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("3", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        cursor.close();
    }
}
