/*
 * A SAX handler that builds a list of argument categories from XML. A start tag named
 * argument-category, in any letter case, opens a new category. Text gathers in one shared buffer
 * that is emptied after every end tag. On each closing tag, heading sets the open category's
 * heading and argument-id adds one parsed id. Closing argument-category appends the category to
 * the list. The list is cleared at the start of each document, so reusing the handler drops the
 * results of the previous parse.
 */
package com.teltator.skepticalscience.parser.handler;

import com.teltator.skepticalscience.domain.ArgumentCategory;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArgumentCategoryHandler extends DefaultHandler {

    private static final String ARGUMENT_CATEGORY = "argument-category";
    private static final String HEADING = "heading";
    private static final String ARGUMENT_ID = "argument-id";

    private final StringBuilder builder = new StringBuilder();
    private final ArrayList<ArgumentCategory> argumentCategories = new ArrayList<ArgumentCategory>();

    private ArgumentCategory currentArgumentCategory;

    public ArgumentCategoryHandler() {
        // No implementation
    }

    public ArrayList<ArgumentCategory> getArgumentCategories() {
        return argumentCategories;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may deliver one text node in several chunks, so the chunks are appended
        // rather than assigned.
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (currentArgumentCategory != null) {

            // The buffer holds everything since the previous end tag, including whitespace between
            // tags, so it is trimmed before use.
            final String trimmedContent = builder.toString().trim();
            final String lowerLocalName = localName.toLowerCase();

            if (lowerLocalName.equals(HEADING)) {
                currentArgumentCategory.heading = trimmedContent;
            } else if (lowerLocalName.equals(ARGUMENT_ID)) {
                // Long.parseLong throws NumberFormatException on empty or non-numeric text, and
                // that exception leaves the parse.
                currentArgumentCategory.addArgumentId(Long.parseLong(trimmedContent));
            } else if (lowerLocalName.equals(ARGUMENT_CATEGORY)) {
                argumentCategories.add(currentArgumentCategory);
            }
        }
        // Runs for every end tag, even when no category has opened yet, so text never carries over
        // into the next element.
        builder.setLength(0);
    }

    @Override
    public void startDocument() throws SAXException {
        argumentCategories.clear();
    }

    @Override
    public void endDocument() throws SAXException {
        builder.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        if (localName.equalsIgnoreCase(ARGUMENT_CATEGORY)) {
            currentArgumentCategory = new ArgumentCategory();
        }
    }
}
