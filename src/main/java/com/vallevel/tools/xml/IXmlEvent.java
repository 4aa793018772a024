package com.vallevel.tools.xml;

import java.util.Map;

/**
 * Receives the elements BXmlParser reads.
 */
public interface IXmlEvent
{
    void startElement(String name, Map<String, String> attributes);

    void endElement(String name);

    void dataElement(String data);
}
