package com.vallevel.tools.database;

import java.util.ArrayList;
import java.util.List;

/**
 * A WHERE clause under construction and the values bound to its "?".
 */
public class TQuerySelection
{
    public final StringBuilder selection = new StringBuilder();
    public final List<String> args = new ArrayList<String>();

    public String[] getArgs()
    {
        return args.toArray(new String[args.size()]);
    }

    /**
     * Adds the other selection's text and values after this one's.
     */
    public void append(TQuerySelection other)
    {
        selection.append(other.selection);
        args.addAll(other.args);
    }
}
