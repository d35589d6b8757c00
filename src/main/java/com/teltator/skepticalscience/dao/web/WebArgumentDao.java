/*
 * Fetches arguments as XML over HTTP, either the whole list or a single argument by id, and parses
 * them with one shared ArgumentParser.
 */
package com.teltator.skepticalscience.dao.web;

import com.teltator.skepticalscience.dao.ArgumentDao;
import com.teltator.skepticalscience.domain.Argument;
import com.teltator.skepticalscience.parser.ArgumentParser;

import java.util.ArrayList;

public class WebArgumentDao extends WebDaoSupport implements ArgumentDao {

	private static final String FIND_ALL_URL = "/arguments.xml";

	private static final String FIND_BY_ID_FORMAT = "/arguments/%s.xml";

	private final ArgumentParser argumentParser = new ArgumentParser();

	@Override
	public ArrayList<Argument> findAll() {

		return retrieveAndParse(FIND_ALL_URL, argumentParser);

	}

	@Override
	public Argument findById(Long argumentId) {
		// For id 42 the path is /arguments/42.xml; a null id becomes /arguments/null.xml through
		// String.valueOf.
		String url = String.format(FIND_BY_ID_FORMAT, String.valueOf(argumentId));
		ArrayList<Argument> results = retrieveAndParse(url, argumentParser);
        // A failed request (null) and an empty result both give null; any entries after the first
        // are ignored.
        return (results == null || results.size() == 0 ? null : results.get(0));    
	}

}
