/*
 * Fetches argument categories as XML over HTTP and turns them into domain objects. One
 * ArgumentCategoryParser instance is reused for both lookups.
 */
package com.teltator.skepticalscience.dao.web;

import com.teltator.skepticalscience.dao.ArgumentCategoryDao;
import com.teltator.skepticalscience.domain.ArgumentCategory;
import com.teltator.skepticalscience.parser.ArgumentCategoryParser;

import java.util.ArrayList;

public class WebArgumentCategoryDao extends WebDaoSupport implements ArgumentCategoryDao {

	private static final String FIND_ALL_URL = "/argument-categories.xml";

    private static final String FIND_MOST_USED_URL = "/most-used.xml";

    private final ArgumentCategoryParser argumentCategoryParser = new ArgumentCategoryParser();

    @Override
	public ArrayList<ArgumentCategory> findAll() {
        return retrieveAndParse(FIND_ALL_URL, argumentCategoryParser);
	}

    @Override
    public ArgumentCategory findMostUsed() {
        ArrayList<ArgumentCategory> results = retrieveAndParse(FIND_MOST_USED_URL, argumentCategoryParser);
        // retrieveAndParse returns null on any failure, so both null and an empty list give null;
        // otherwise only the first parsed category is returned.
        return (results != null && !results.isEmpty() ? results.get(0) : null);
    }
}
