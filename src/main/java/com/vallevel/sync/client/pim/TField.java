package com.vallevel.sync.client.pim;

/**
 * One property line of a vObject while it is parsed: its group, name, parameters, encoding and
 * where its value lies in the data.
 */
public class TField
{
    public String name;
    public String group;
    public String params;
    public boolean base64;
    public boolean quotedPrintable;
    public String charset;
    /**
     * Index of the value's first byte, -1 before the ':' is found.
     */
    public int valueStart;
    /**
     * Start of the line, then the end of its value.
     */
    public int position;
}
