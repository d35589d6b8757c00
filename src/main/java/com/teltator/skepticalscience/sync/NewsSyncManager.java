/*
 * Fetches all news through a DAO wired to a NewsHelper, then trims stored news to the configured
 * cache size.
 */
package com.teltator.skepticalscience.sync;

import android.content.Context;

import com.teltator.skepticalscience.dao.DaoFactory;

public final class NewsSyncManager {
    public void sync(Context ctx) {
        NewsHelper newsHelper = new NewsHelper(ctx);
        DaoFactory.getInstance().getNewsDao(newsHelper).updateAll();
        newsHelper.removeOldNews();
    }
}
