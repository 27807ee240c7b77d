/*
 * A SAX handler that turns the feed's XML into AppFeedsRecord objects. startElement clears the
 * text buffer, characters appends to it, and endElement copies the trimmed text into the field of
 * the open record that matches the tag. Closing an app element adds that record to the list.
 * Elements outside an app element are ignored, because no record is open for them.
 */
package com.talleto.appfeeds;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the feed document, one app element a game:
 * {@code <apps><app><title/><description/><image/><link/></app></apps>}.
 */
public class AppFeedsParser extends DefaultHandler
{
    /**
     * Filled in document order; getRecords returns this same list, not a copy.
     */
    private final List<AppFeedsRecord> records = new ArrayList<AppFeedsRecord> ();
    /**
     * Non-null only between an app start tag and its end tag.
     */
    private AppFeedsRecord current;
    /**
     * Holds the text of the innermost element seen most recently, since every start tag clears it.
     */
    private final StringBuilder text = new StringBuilder ();

    public List<AppFeedsRecord> getRecords ()
    {
        return records;
    }

    @Override
    public void startElement (String uri, String localName, String qName, Attributes atts)
    {
        // Tags are matched on qName, the name as written in the document, so a prefixed name such
        // as x:app would not match.
        if ("app".equals (qName))
            current = new AppFeedsRecord ();
        // Without this reset, text from earlier elements would run into the next one: after title,
        // the description would start with the title's text.
        text.setLength (0);
    }

    @Override
    public void characters (char[] ch, int start, int length)
    {
        // A parser may deliver one element's text in several chunks, so the chunks are joined here
        // rather than replaced.
        text.append (ch, start, length);
    }

    @Override
    public void endElement (String uri, String localName, String qName)
    {
        if (current == null)
            return;
        // Surrounding whitespace is dropped, so " Balloon Pop " is stored as "Balloon Pop". An
        // empty element stores an empty string, not null.
        String value = text.toString ().trim ();
        if ("title".equals (qName))
            current.title = value;
        else if ("description".equals (qName))
            current.description = value;
        else if ("image".equals (qName))
            current.imageUrl = value;
        else if ("link".equals (qName))
            current.url = value;
        else if ("app".equals (qName))
        {
            records.add (current);
            // Clearing the record means end tags after this app element can't write into it.
            current = null;
        }
    }
}
