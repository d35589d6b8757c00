/*
 * Shows up to ten most-used arguments in fixed text views. A CursorLoader loads only the rows that
 * have a most_used_argument rank, sorted by that rank. updateView puts each rank into its slot and
 * records the argument id so a tap can open it. onLoadFinished stores the cursor in currentCursor,
 * and onResume reuses it or reloads if it has been closed.
 */
package com.teltator.skepticalscience;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.util.PreferenceHelper;
import com.teltator.skepticalscience.util.SearchUtil;

public class MostUsedArgumentsFragment extends SherlockFragment implements View.OnClickListener,
    LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Number of slots; it matches the length of ARGUMENT_TO_TOP10_VIEW_MAPPING.
   */
  private static final int ARGUMENTS = 10;
  private static final int DEFAULT_LOADER = -1;
  /**
   * Milliseconds; the loader delivers updated results at most once per second.
   */
  private static final int REFRESH_THROTTLE = 1000;
  
  /**
   * Index i holds the view for rank i + 1.
   */
  private static final int[] ARGUMENT_TO_TOP10_VIEW_MAPPING = new int[] {
        R.id.top10_1,  R.id.top10_2,  R.id.top10_3,  R.id.top10_4,  R.id.top10_5, 
        R.id.top10_6,  R.id.top10_7,  R.id.top10_8,  R.id.top10_9,  R.id.top10_10
    };
  /**
   * Argument id for each slot, filled by updateView; a slot whose rank is missing from the cursor
   * keeps 0.
   */
  private int[] argumentIds;
  private Cursor currentCursor;
  
  /** {@inheritDoc} */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.most_used_arguments, container, false);
    // Click listeners are attached only when this is not a search launch.
    if (!SearchUtil.handleSearchIntent(getActivity(), getActivity().getIntent())) {
      for (int i = 0; i < ARGUMENT_TO_TOP10_VIEW_MAPPING.length; ++i) {
        View argument = view.findViewById(ARGUMENT_TO_TOP10_VIEW_MAPPING[i]);
        argument.setOnClickListener(this);
      }
    }
    
    return view;
  }
  
 
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    getLoaderManager().initLoader(DEFAULT_LOADER, null, this);
  }

  
  @Override
  public void onResume() {
    super.onResume();
    
    if (currentCursor != null) {
      if (currentCursor.isClosed()) {
        getLoaderManager().restartLoader(DEFAULT_LOADER, null, this);
      } else {
        // Rewinds to before the first row so the moveToNext loop in updateView starts at row one.
        currentCursor.moveToPosition(-1);
        updateView(currentCursor);
      }
    }
  }
  
  
  @Override
  public void onClick(View child) {
    child.setPressed(true);
    for (int i=0; i < ARGUMENT_TO_TOP10_VIEW_MAPPING.length; i++) {
      // Before the first load there are no ids, and a tap opens nothing.
      if (argumentIds != null && child.getId() == ARGUMENT_TO_TOP10_VIEW_MAPPING[i]) {
        Uri uri = ContentUris.withAppendedId(ArgumentTable.CONTENT_URI, argumentIds[i]);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The title shows the one-based rank: a tap on slot index 2 gives "Top 10 - #3".
        intent.putExtra("TITLE", "Top 10 - #" + (i + 1));
        startActivity(intent);
      }  
    }
  }

  
  private void updateView(Cursor argumentCursor) {
    // A new array on each update, so ids from an earlier load do not linger in slots that are now
    // empty.
    argumentIds = new int[ARGUMENTS];
    View mainView = getView();
    boolean hasData = false;
    while (argumentCursor.moveToNext()) {
      int position = argumentCursor.getInt(ArgumentTable.MOST_USED_ARGUMENT_INDEX);

      // Ranks are one-based: rank 3 fills index 2, and ranks above ten are skipped.
      int index = position - 1;
      if (index < ARGUMENTS) {
        hasData = true;
        argumentIds[index] = argumentCursor.getInt(ArgumentTable._ID_INDEX);
        String heading = argumentCursor.getString(ArgumentTable.HEADING_INDEX);
        TextView itemView = (TextView) mainView.findViewById(ARGUMENT_TO_TOP10_VIEW_MAPPING[index]);
        itemView.setText(heading);
      }
    }
    
    if (!hasData) {
      // Hide the barometer layout, and show the empty message.
      mainView.findViewById(R.id.top10_barometer).setVisibility(View.GONE);
      mainView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // During a sync the empty view shows an initial-sync message instead of its default text.
      if (PreferenceHelper.isSyncRunning(prefs)) {
        ((TextView) mainView.findViewById(R.id.empty_text)).setText(R.string.most_used_initial_sync);
      }
    } else {
      mainView.findViewById(R.id.top10_barometer).setVisibility(View.VISIBLE);
      mainView.findViewById(android.R.id.empty).setVisibility(View.GONE);
    }
  }
  
 
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    // Only ranked rows are selected, sorted by rank in ascending order, so rank 1 comes first.
    CursorLoader loader = new CursorLoader(getSherlockActivity(),
        ArgumentTable.CONTENT_URI, ArgumentTable.COLUMNS,
        "most_used_argument is not null", null, "most_used_argument");
    
    loader.setUpdateThrottle(REFRESH_THROTTLE);
    return loader;
  }
  
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Kept so onResume can redraw from it without a new query.
    this.currentCursor = cursor;
    updateView(cursor);
  }
  
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

}
