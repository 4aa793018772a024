package com.vallevel.sync.client.pim;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string on any of the delimiter characters; unlike java.util.StringTokenizer it can
 * keep the empty tokens between two delimiters.
 */
public class BStringTokenizer
{
    private final List<String> tokens = new ArrayList<String>();
    private int next = 0;

    public BStringTokenizer(String string, String delimiters, boolean returnEmptyTokens)
    {
        int start = 0;
        for (int i = 0; i <= string.length(); i++)
        {
            if (i == string.length() || delimiters.indexOf(string.charAt(i)) >= 0)
            {
                if (returnEmptyTokens || i > start)
                    tokens.add(string.substring(start, i));
                start = i + 1;
            }
        }
    }

    /**
     * The tokens not yet returned.
     */
    public int countTokens()
    {
        return tokens.size() - next;
    }

    public String nextToken()
    {
        return tokens.get(next++);
    }
}
