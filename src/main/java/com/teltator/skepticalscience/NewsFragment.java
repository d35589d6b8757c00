/*
 * Lists news items under a header that shows the unread count, newest items first. A CursorLoader
 * supplies the rows. onLoadFinished counts the unread ones before it hands the cursor to
 * NewsListAdapter, which draws an unread marker and reformats the stored date on each row. The
 * adapter is built only when this is not a search launch, and every loader call is guarded on it,
 * because the loader callbacks use it.
 */
package com.teltator.skepticalscience;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.util.SearchUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final int DEFAULT_LOADER = -1;
  /**
   * Display format for a row's date; SAVE_DATE_FORMAT is the format of the stored date strings
   * that get parsed.
   */
  private static final String OUT_DATE_FORMAT = "EEE MMM d, yyyy h:mma";
  private static final String SAVE_DATE_FORMAT = "yyyy-MM-dd kk:mm:ss";
  private CurvedListAdapter listAdapter;
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Force a requery each time the fragment resumes
    if (listAdapter != null) {
      // Restarting, rather than init, forces a new query, so read flags that changed while another
      // screen was shown appear here.
      getLoaderManager().restartLoader(DEFAULT_LOADER, null, this);
    }
    
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.news, container, false);
    
    SherlockFragmentActivity activity = getSherlockActivity();
    if (!SearchUtil.handleSearchIntent(activity, activity.getIntent())) {
      String[] from = { "title" };
      int[] to = { R.id.title };
      // listAdapter is created only when this is not a search launch. The loader runs only when
      // it exists, because onLoadFinished and onLoaderReset use it.
      listAdapter = new NewsListAdapter(activity, R.layout.news_item, null, from, to);
  
      ListView listView = (ListView) view.findViewById(android.R.id.list);
      View header = inflater.inflate(R.layout.news_header, null);
      // The header is not selectable and takes the first list position.
      listView.addHeaderView(header, null, false);
  
      setListAdapter(listAdapter);
    }
    return view;
  }
  
  
  @Override
  public void onListItemClick(ListView listView, View v, int position, long id) {
    // The header row has id -1, so tapping it does nothing.
    if (id != -1) {
      Uri uri = ContentUris.withAppendedId(NewsTable.CONTENT_URI, id);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      TextView publishedDate = (TextView) v.findViewById(R.id.published_date);
      if (null != publishedDate) {
        // The new screen's title is the formatted date text shown on the tapped row.
        intent.putExtra("TITLE", publishedDate.getText());
      }
      startActivity(intent);
    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    if (listAdapter != null) {
      getLoaderManager().initLoader(DEFAULT_LOADER, null, this);
    }
  }
  
  
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    // A null projection returns every column, in the table's order that the NewsTable indexes follow.
    return new CursorLoader(getSherlockActivity(), NewsTable.CONTENT_URI, null,
        null, null, "publishedDate DESC");
  }
  
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Rows whose read value is 0 or less count as unread: read values 0, 1, 0 give "2 unread".
    int unreadCount = 0;
    
    if (null != cursor && !cursor.isClosed()) {
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        if (cursor.getInt(NewsTable.READ_INDEX) <= 0)
          ++unreadCount;
      }
      
      // Rewinds again so the cursor reaches the adapter positioned before its first row.
      cursor.moveToPosition(-1);
    }
    
    TextView newsHeading = (TextView) getView().findViewById(R.id.news_heading);
    if (null != newsHeading) {
      newsHeading.setText("Recent News (" + unreadCount + " unread)");
    }
    // The new cursor replaces the previous one.
    listAdapter.swapCursor(cursor);
  }

  
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    listAdapter.swapCursor(null);
  }
  
  
  /**
   * Adds an unread marker and a reformatted date to the rows that CurvedListAdapter builds.
   */
  public static class NewsListAdapter extends CurvedListAdapter {
    private final SimpleDateFormat dateFormat;

    
    public NewsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
      // A fixed English locale keeps parsing of the stored format independent of the device
      // locale.
      dateFormat = new SimpleDateFormat(SAVE_DATE_FORMAT, Locale.ENGLISH);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View newsView = super.getView(position, convertView, parent);
      // getItem returns the adapter's cursor moved to this row.
      Cursor cursor = (Cursor) getItem(position);
      
      if (null != cursor) {
        View readView = newsView.findViewById(R.id.read_flag);
        TextView publishedDateView = (TextView) newsView.findViewById(R.id.published_date);
        
        if (cursor.getInt(NewsTable.READ_INDEX) <= 0) {
          readView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.unread_icon));
        } else {
          // The icon is cleared for read rows because a reused view may still show an earlier
          // row's marker.
          readView.setBackgroundDrawable(null);
        }
        
        String publishedDate = cursor.getString(NewsTable.PUBLISHED_DATE_INDEX);
         
        try {
          Date parsedDate = dateFormat.parse(publishedDate);
          publishedDateView.setText(DateFormat.format(OUT_DATE_FORMAT, parsedDate));
        } catch (ParseException pe) {
          // A date that cannot be parsed leaves the field empty rather than showing a reused
          // view's old date.
          publishedDateView.setText(null);
        }
      }
      
      return newsView;
    }
  }
}
