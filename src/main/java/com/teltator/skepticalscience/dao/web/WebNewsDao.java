/*
 * Downloads the news feed and parses it with SAX. The class acts as its own Parser, so
 * retrieveAndParse streams the response straight into a NewsHandler built around the supplied
 * helper. The parse produces no list, so updateAll returns nothing.
 */
package com.teltator.skepticalscience.dao.web;

import com.teltator.skepticalscience.dao.NewsDao;
import com.teltator.skepticalscience.parser.Parser;
import com.teltator.skepticalscience.parser.handler.NewsHandler;
import com.teltator.skepticalscience.sync.NewsHelper;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public final class WebNewsDao extends WebDaoSupport implements NewsDao, Parser<Void> {

    private static final String FEED_URL = "/feed.xml";

	private final NewsHelper helper;
	private final SAXParserFactory factory;

	/**
	 * Created on the first parse and reused by later parses on this instance.
	 */
	private SAXParser parser;

	public WebNewsDao(NewsHelper helper) {
		this.helper = helper;
		factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// If the first setFeature throws, the second is skipped as well.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e) {
			// Feature not supported by this parser; keep its defaults
		}
	}

    @Override
    public void updateAll() {
        // The null result is ignored, so a failed download or parse is only logged inside
        // retrieveAndParse.
        retrieveAndParse(FEED_URL, this);
    }

	@Override
	public ArrayList<Void> parse(InputSource inputSource) {
		
		try {
			
			if (parser == null) {
				parser = factory.newSAXParser();
			}

			NewsHandler handler = new NewsHandler(helper);

			parser.parse(inputSource, handler);

			return null;

		}
		catch (Exception e) {
			// SAX and I/O errors leave as a RuntimeException, which retrieveAndParse catches and
			// logs.
			throw new RuntimeException(e);
		}
	}

}
