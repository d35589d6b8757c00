/*
 * Shows the search results for the query text passed in the launching intent. It runs the query
 * through the provider's search-suggestion path and lists each result's two suggestion text
 * columns. A tap opens the argument whose id matches the row, marked as coming from this list.
 */
package com.teltator.skepticalscience;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.teltator.skepticalscience.data.SkepticalScienceDataProvider;
import com.teltator.skepticalscience.data.table.ArgumentTable;

public class SearchListActivity extends SherlockListActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.search_list);
    
    // The query text comes from the standard SearchManager.QUERY extra.
    String query = getIntent().getStringExtra(SearchManager.QUERY);
    ((TextView) findViewById(R.id.heading)).setText("Search results for \"" + query + "\"");
    
    // The query runs at once on the calling thread, with the search text appended after the
    // suggestion path of the provider's content URI.
    Cursor cursor = getContentResolver().query(Uri.withAppendedPath(Uri.withAppendedPath(SkepticalScienceDataProvider.CONTENT_URI,
                                                                                     SearchManager.SUGGEST_URI_PATH_QUERY), query),
                                                                                     null, null, null, null);
    // The activity closes the cursor when it is destroyed.
    startManagingCursor(cursor);
    // Suggestion text 1 and text 2 fill the two lines of each row.
    setListAdapter(new CurvedListAdapter(this, R.layout.search_item, cursor, 
                                         new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1,
                                                        SearchManager.SUGGEST_COLUMN_TEXT_2 }, 
                                                        new int[] { 
                                                          android.R.id.text1,
                                                          android.R.id.text2 } ));
  }
  
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The row id is used as the argument id for the view intent.
    Uri uri = ContentUris.withAppendedId(ArgumentTable.CONTENT_URI, id);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.putExtra("TITLE", "Search Result");
    // FROMLIST marks the view as opened from this result list.
    intent.putExtra("FROMLIST", true);
    startActivity(intent);
  }
}
