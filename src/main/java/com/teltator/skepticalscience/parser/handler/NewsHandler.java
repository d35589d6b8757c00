/*
 * A SAX handler that turns each item element of an RSS-style feed into a News object and hands it
 * to NewsHelper when the item closes. Nothing is collected in the handler. Elements before the
 * first item are ignored. Title and description keep nested markup as text, using the same
 * rebuild-and-keep-buffer scheme as the argument handler, with one flag for each. The publication
 * date is parsed from the feed's English day-and-month format and stored again as text in the save
 * format.
 */
package com.teltator.skepticalscience.parser.handler;

import android.text.format.DateFormat;
import android.util.Log;

import com.teltator.skepticalscience.domain.News;
import com.teltator.skepticalscience.sync.NewsHelper;
import com.teltator.skepticalscience.util.AttributesHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsHandler extends DefaultHandler {

    private static final String TAG = "NewsHandler";
    private static final String ITEM = "item";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String LINK = "link";
    private static final String PUB_DATE = "pubdate";
    private static final String GUID = "guid";
    private static final String SAVE_DATE_FORMAT = "yyyy-MM-dd kk:mm:ss";

    private final NewsHelper helper;
    private final StringBuilder builder;
    /**
     * A SimpleDateFormat keeps state while parsing, so each handler has its own instance. With
     * Locale.ENGLISH, day and month names parse whatever the device locale is.
     */
    private final SimpleDateFormat dateFormat;

    private News currentNews;
    private boolean parsingTitle;
    private boolean parsingDescription;

    public NewsHandler(NewsHelper helper) {
        this.helper = helper;
        builder = new StringBuilder();
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (currentNews != null) {

            final String trimmedContent = builder.toString().trim();
            final String lowerLocalName = localName.toLowerCase();

            if (lowerLocalName.equals(TITLE)) {
                currentNews.title = trimmedContent;
                parsingTitle = false;
            } else if (lowerLocalName.equals(DESCRIPTION)) {
                currentNews.description = trimmedContent;
                parsingDescription = false;
            } else if (parsingTitle || parsingDescription) {
                builder.append("</").append(name).append(">");
            } else if (lowerLocalName.equals(LINK)) {
                currentNews.link = trimmedContent;
            } else if (lowerLocalName.equals(GUID)) {
                currentNews.guid = trimmedContent;
            } else if (lowerLocalName.equals(PUB_DATE)) {
                try {
                    Date date = dateFormat.parse(trimmedContent);
                    // Android's DateFormat.format returns a CharSequence; the cast relies on it
                    // being a String here.
                    currentNews.publishedDate = (String) DateFormat.format(SAVE_DATE_FORMAT, date);
                } catch (ParseException e) {
                    // On an unparseable date, publishedDate is left unset and the item is still
                    // saved when it closes.
                    Log.d(TAG, "An error occurred parsing date " + trimmedContent
                            + " -- " + e.getMessage());
                }

            } else if (lowerLocalName.equals(ITEM)) {
                // Each item is saved as soon as it closes, so items that closed before a later
                // parse error have already been saved.
                helper.saveOrUpdate(currentNews);
            }
        }

        // The buffer is cleared only outside title and description, so inner markup and text build
        // up until the enclosing element closes.
        if (!parsingTitle && !parsingDescription) {
            builder.setLength(0);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        builder.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        final String lowerLocalName = localName.toLowerCase();

        if (lowerLocalName.equals(ITEM)) {
            currentNews = new News();
        } else if (currentNews != null) {
            if (lowerLocalName.equals(TITLE)) {
                parsingTitle = true;
            } else if (lowerLocalName.equals(DESCRIPTION)) {
                parsingDescription = true;
            } else if (parsingTitle || parsingDescription) {
                builder.append("<").append(name).append(" ");
                AttributesHelper.appendString(attributes, builder);
                builder.append(">");
            }
        }
    }
}
