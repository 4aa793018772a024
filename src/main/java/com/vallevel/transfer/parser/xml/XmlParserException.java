package com.vallevel.transfer.parser.xml;

/**
 * A failure while reading an XML item list, with the kind of failure.
 */
public class XmlParserException extends Exception
{
    private final int exceptionType;

    public XmlParserException(String message, int exceptionType)
    {
        super(message);
        this.exceptionType = exceptionType;
    }

    public int getExceptionType()
    {
        return exceptionType;
    }
}
