package com.teltator.skepticalscience.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import com.teltator.skepticalscience.SearchListActivity;
import com.teltator.skepticalscience.ViewArgumentActivity;

public class SearchUtil {

	/**
	 * Handles the processing of the intent passed to the current activity. Essentially, strings recieved from the search
	 * intent get processed appropriately.
	 * 
	 * @param currentActivity
	 * @param intent
	 * @return True if search intent was handled.
	 */
	public static boolean handleSearchIntent(final Activity currentActivity, final Intent intent) {
		boolean retVal = false;

		// VIEW opens the chosen argument directly; SEARCH opens the result list with the query. In
		// both cases the current activity finishes.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			final Intent i = new Intent(currentActivity, ViewArgumentActivity.class);
			i.setData(intent.getData());
			i.putExtra("TITLE", "Search Result");
			currentActivity.startActivity(i);
			currentActivity.finish();
			retVal = true;
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final Intent i = new Intent(currentActivity, SearchListActivity.class);
			i.setData(intent.getData());
			i.putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
			currentActivity.startActivity(i);
			currentActivity.finish();
			retVal = true;
		}

		// False leaves the current activity running and starts nothing.
		return retVal;
	}

}
