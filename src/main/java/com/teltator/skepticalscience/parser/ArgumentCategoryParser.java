/*
 * Parses argument category XML into ArgumentCategory objects with a SAX parser and
 * ArgumentCategoryHandler. The SAX parser is built on the first call and reused afterward. Each
 * call gets a fresh handler, so earlier results are not mixed in. Any configuration or parsing
 * failure is rethrown wrapped in a RuntimeException.
 */
package com.teltator.skepticalscience.parser;

import com.teltator.skepticalscience.domain.ArgumentCategory;
import com.teltator.skepticalscience.parser.handler.ArgumentCategoryHandler;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public final class ArgumentCategoryParser implements Parser<ArgumentCategory> {
	private final SAXParserFactory factory = SAXParserFactory.newInstance();
	private SAXParser parser = null;

	@Override
	public ArrayList<ArgumentCategory> parse(InputSource data) {
		try {
			// The features must be set before newSAXParser, because they only apply to parsers the
			// factory creates afterward.
			if (parser == null) {
				// Do not resolve external entities from the downloaded XML
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setNamespaceAware(true);
				parser = factory.newSAXParser();
			}
			ArgumentCategoryHandler handler = new ArgumentCategoryHandler();
			parser.parse(data, handler);
			return handler.getArgumentCategories();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
