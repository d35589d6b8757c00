/*
 * Triggers a refresh of all news from its source; nothing is returned to the caller.
 */
package com.teltator.skepticalscience.dao;

public interface NewsDao {

    public void updateAll();

}
