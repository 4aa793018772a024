package com.vallevel.tools.xml;

/**
 * A reply that is not well-formed XML.
 */
public class XmlParserException extends Exception
{
    public XmlParserException(Throwable cause)
    {
        super(cause);
    }
}
