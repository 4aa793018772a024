/*
 * Drives an Android pull parser over a stream and turns its events into calls on one IXmlEvent, in
 * document order. The handler is the only state kept between parse calls. Any pull-parser or read
 * error reaches the caller as XmlParserException, with the original exception as its cause.
 */
package com.vallevel.tools.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML stream and hands each start tag (with its attributes), text and end tag to an
 * IXmlEvent, in document order. Blank text between elements is skipped.
 */
public class BXmlParser
{
    private final IXmlEvent event;

    public BXmlParser(IXmlEvent event)
    {
        this.event = event;
    }

    public void parse(InputStream in) throws XmlParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser take the encoding from the XML declaration or
            // its own detection.
            parser.setInput(in, null);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                if (type == XmlPullParser.START_TAG)
                {
                    // A new map is made for each element. An empty element such as <a/> still
                    // yields startElement followed by endElement.
                    Map<String, String> attributes = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                    {
                        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    event.startElement(parser.getName(), attributes);
                }
                else if (type == XmlPullParser.TEXT && !parser.isWhitespace())
                {
                    event.dataElement(parser.getText());
                }
                else if (type == XmlPullParser.END_TAG)
                {
                    event.endElement(parser.getName());
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new XmlParserException(e);
        }
        catch (IOException e)
        {
            throw new XmlParserException(e);
        }
    }
}
