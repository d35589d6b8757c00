/*
 * Lists reported arguments with their report counts under a non-selectable header. A CursorLoader
 * fills the adapter, but only when onCreateView built one, which it skips on a search launch. A
 * tap reads the argument id and count from the tapped row and opens that argument, titled by how
 * often it was reported.
 */
package com.teltator.skepticalscience;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.ReportTable;
import com.teltator.skepticalscience.util.CursorUtil;
import com.teltator.skepticalscience.util.SearchUtil;

public class ReportsFragment extends SherlockListFragment implements 
    LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "ReportsActivity";
  private static final int DEFAULT_LOADER = -1;
  private CurvedListAdapter listAdapter;
  
  /** {@inheritDoc} */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.reports, container, false);

    SherlockFragmentActivity activity = getSherlockActivity();
    if (!SearchUtil.handleSearchIntent(activity, activity.getIntent())) {
      // The heading and report_count columns are bound to the row's two text views.
      listAdapter = new CurvedListAdapter(activity, R.layout.report_item, null, new String[] { "heading",
          "report_count" }, new int[] { R.id.argument_heading, R.id.report_count });
  
      ListView listView = (ListView) view.findViewById(android.R.id.list);
      View header = inflater.inflate(R.layout.reports_header, null);
      // The header takes position 0, so adapter positions include it.
      listView.addHeaderView(header, null, false);
      setListAdapter(listAdapter);
    }
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // A search launch builds no adapter, so nothing is loaded then.
    if (listAdapter != null) {
      getLoaderManager().initLoader(DEFAULT_LOADER, null, this);
    }
  }
  
  @Override
  public void onListItemClick(ListView listView, View v, int position, long id) {
    // The header row has id -1 and is ignored.
    if (id != -1) {
      // Goes through the list view's own adapter, which includes the header, so position matches
      // the tapped row.
      Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
    
      // Columns are looked up by name because the query uses no projection.
      int reportCount = cursor.getInt(CursorUtil.getColumnIndex("report_count", cursor));
      int argumentId = cursor.getInt(CursorUtil.getColumnIndex("argument_id", cursor));
      Uri uri = ContentUris.withAppendedId(ArgumentTable.CONTENT_URI, argumentId);
      
      Log.d(TAG, "Viewing argument with content uri: " + uri.toString());
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.putExtra("TITLE", buildTitle(reportCount));
      startActivity(intent);
    }
  }
  
  /**
   * @return The title to show for an argument reported the given number of times.
   */
  private String buildTitle(int reportCount) {
    // A count of 1 gives "Reported once.", and any other count uses the number: 3 gives "Reported
    // 3 times.".
    return reportCount == 1 ? "Reported once." : "Reported " + reportCount + " times.";
  }
  
  
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    // No projection, selection or sort order, so the provider's defaults apply to the columns and
    // row order.
    return new CursorLoader(getSherlockActivity(), ReportTable.CONTENT_URI, null, null, null, null);
  }
  
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Replace all entries with the values in the new cursor
    listAdapter.swapCursor(cursor);
  }

  
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops all entries currently in the adapter
    listAdapter.swapCursor(null);
  }
}
