/*
 * Stores feed news in the news content provider, keyed on guid. saveOrUpdate inserts a new row or
 * writes only the fields that differ from the stored one, and removeOldNews keeps the newest rows
 * up to a limit read from the default shared preferences and deletes the rest.
 */
package com.teltator.skepticalscience.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.teltator.skepticalscience.R;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.domain.News;
import com.teltator.skepticalscience.util.StringUtils;

public final class NewsHelper {
    
    private final Context ctx;
    
    private final SharedPreferences prefs;
    private final ContentResolver contentResolver;
    
    public NewsHelper(Context ctx) {
        this.ctx = ctx;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        contentResolver = ctx.getContentResolver();
    }

    public void saveOrUpdate(News news) {
    	Cursor oldNews = null; 

    	try {
			oldNews = contentResolver.query(NewsTable.CONTENT_URI, null, "guid = ?", new String[]{news.guid}, null);
			
			// No row has this guid yet, so the whole item is inserted; otherwise the first
			// matching row is compared field by field.
			if (oldNews.getCount() == 0) {
				//need to add this news
				contentResolver.insert(NewsTable.CONTENT_URI, getInsertContentValues(news));
			}
			else if (oldNews.moveToFirst()) {
				//may need to update news
				ContentValues cv = getUpdateContentValues(oldNews, news);
				
				// Nothing differs, so no update is sent.
				if (cv.size() > 0) {
					contentResolver.update(NewsTable.CONTENT_URI, cv, "guid = ?", new String[]{news.guid});
				}
			}
		} finally {
			if(oldNews != null) {
				oldNews.close();
			}
		}
    }
    
    private ContentValues getInsertContentValues(News news) {
        ContentValues cv = new ContentValues();
       
        cv.put("guid", news.guid);
        cv.put("title", news.title);
        cv.put("description", news.description);
        cv.put("link", news.link);
        cv.put("publishedDate", news.publishedDate);
        // New items start unread; updates never include this column, so a stored read state
        // survives later syncs.
        cv.put("read", false);
        
        return cv;
    }

    /**
     * guid is left out, as rows are matched on it; each of the four other fields is put only when
     * StringUtils.equals reports it differs from the cursor's column.
     */
    private ContentValues getUpdateContentValues(Cursor currentNews, News news) {
        ContentValues cv = new ContentValues();

        if (!StringUtils.equals(currentNews, NewsTable.TITLE_INDEX, news.title)) {
        	cv.put("title", news.title);
        }

        if (!StringUtils.equals(currentNews, NewsTable.DESCRIPTION_INDEX, news.description)) {
        	cv.put("description", news.description);
        }

        if (!StringUtils.equals(currentNews, NewsTable.LINK_INDEX, news.link)) {
        	cv.put("link", news.link);
        }

        if (!StringUtils.equals(currentNews, NewsTable.PUBLISHED_DATE_INDEX, news.publishedDate)) {
        	cv.put("publishedDate", news.publishedDate);
        }
        
        return cv;
    }

    public void removeOldNews() {
    	// The limit is stored as a string preference and parsed here, defaulting to 15 when unset;
    	// a non-numeric value makes Integer.valueOf throw NumberFormatException.
    	int numberOfItems = Integer.valueOf(prefs.getString(
    			ctx.getString(R.string.news_cache_preference), "15"));

    	Cursor news = null; 

    	try {
    		// Newest first by published date, so the rows past the limit are the oldest. For
    		// example, with a limit of 15 and 20 rows, move(15) from -1 lands on index 14, and rows
    		// 15 to 19 are deleted.
    		news = contentResolver.query(NewsTable.CONTENT_URI, null, null, null, "publishedDate DESC");

    		// With the count at or below the limit nothing is deleted.
    		if (news.getCount() > numberOfItems) {
    			// position on the last item to keep; everything after it is deleted
    			if(news.move(numberOfItems)) {
    				while (news.moveToNext())
    				{
    					contentResolver.delete(NewsTable.CONTENT_URI, "guid = ?", 
    							new String[]{news.getString(NewsTable.GUID_INDEX)});
    				}		   
    			}
    		}
    	} finally {
    		if(news != null) {
    			news.close();
    		}
    	}
    }
}
