/*
 * Parses argument XML into Argument objects with a SAX parser and ArgumentHandler. The SAX parser
 * is built on the first call and reused afterward. Any configuration or parsing failure comes back
 * as a RuntimeException that wraps the cause.
 */
package com.teltator.skepticalscience.parser;

import com.teltator.skepticalscience.domain.Argument;
import com.teltator.skepticalscience.parser.handler.ArgumentHandler;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public final class ArgumentParser implements Parser<Argument> {
	private final SAXParserFactory factory = SAXParserFactory.newInstance();
	private SAXParser parser = null;

	@Override
	public ArrayList<Argument> parse(InputSource data) {
		try {
			if (parser == null) {
				// Do not resolve external entities from the downloaded XML
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setNamespaceAware(true);
				parser = factory.newSAXParser();
			}

			// A new handler per call keeps arguments from one document out of the next call's
			// result.
			ArgumentHandler handler = new ArgumentHandler();

			parser.parse(data, handler);

			return handler.getArguments();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
