/*
 * A SAX handler that collects Argument objects, keeping any markup nested inside a heading as
 * text. A start tag named argument opens a new Argument. Each end tag assigns the trimmed buffer
 * to the matching field, and closing argument appends the object to the list. While a heading is
 * open, nested start and end tags are written back into the buffer as tag text, and the buffer is
 * not cleared, so the heading ends up holding its inner markup. The list is cleared at the start
 * of each document.
 */
package com.teltator.skepticalscience.parser.handler;

import com.teltator.skepticalscience.domain.Argument;
import com.teltator.skepticalscience.util.AttributesHelper;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArgumentHandler extends DefaultHandler {
    
    private static final String ARGUMENT = "argument";
    private static final String HEADING = "heading";
    private static final String ARGUMENT_ID = "argument-id";
    private static final String DETAIL = "detail";
    private static final String SKEPTICS_SAY = "skeptics-say";
    private static final String SCIENCE_SAYS = "science-says";
    private static final String CHANGED_AT = "changed-at";

    private final StringBuilder builder = new StringBuilder();
    private final ArrayList<Argument> arguments = new ArrayList<Argument>();

    private Argument currentArgument;
    /**
     * True between the opening and closing heading tags. It decides whether nested tags are kept
     * as text and whether the buffer survives an end tag.
     */
    private boolean parsingHeading;

    public ArgumentHandler() {
        // No implementation
    }

    public ArrayList<Argument> getArguments() {
        return arguments;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (currentArgument != null) {

            final String trimmedContent = builder.toString().trim();
            final String lowerLocalName = localName.toLowerCase();

            // Heading is tested first so that its own end tag ends heading mode. The
            // parsingHeading branch comes next, so an element inside a heading that is named like
            // a field (for example detail) is kept as markup and not assigned.
            if (lowerLocalName.equals(HEADING)) {
                currentArgument.heading = trimmedContent;
                parsingHeading = false;
            } else if (parsingHeading) {
                // Uses the qualified name so the rebuilt tag matches the start tag written in
                // startElement. For example, text "Sea ", a nested b element holding "level", then
                // " rise" gives "Sea ", the rebuilt start tag, "level</b> rise".
                builder.append("</").append(name).append(">");
            } else if (lowerLocalName.equals(ARGUMENT_ID)) {
                // Throws NumberFormatException on empty or non-numeric content, as does the
                // changed-at branch.
                currentArgument.argumentId = Long.parseLong(trimmedContent);
            } else if (lowerLocalName.equals(SKEPTICS_SAY)) {
                currentArgument.skepticsSay = trimmedContent;
            } else if (lowerLocalName.equals(SCIENCE_SAYS)) {
                currentArgument.scienceSays = trimmedContent;
            } else if (lowerLocalName.equals(DETAIL)) {
                currentArgument.detail = trimmedContent;
            } else if (lowerLocalName.equals(CHANGED_AT)) {
                currentArgument.changedAt = Long.parseLong(trimmedContent);
            } else if (lowerLocalName.equals(ARGUMENT)) {
                arguments.add(currentArgument);
            }
        }

        // Inside a heading the buffer must keep growing across nested end tags; it is emptied only
        // once the heading closes.
        if (!parsingHeading) {
            builder.setLength(0);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        arguments.clear();
    }

    @Override
    public void endDocument() throws SAXException {
        builder.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {

        final String lowerLocalName = localName.toLowerCase();

        if (lowerLocalName.equals(ARGUMENT)) {
            currentArgument = new Argument();
        } else if (lowerLocalName.equals(HEADING)) {
            parsingHeading = true;
        } else if (parsingHeading) {
            // The start tag is rebuilt from the qualified name, a space, the attribute text
            // written by AttributesHelper, and a closing bracket.
            builder.append("<").append(name).append(" ");
            AttributesHelper.appendString(attributes, builder);
            builder.append(">");
        }
    }
}
