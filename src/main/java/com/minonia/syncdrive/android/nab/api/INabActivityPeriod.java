package com.minonia.syncdrive.android.nab.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extends Serializable so a period can be stored or passed as a serialized object.
 */
public interface INabActivityPeriod extends Serializable
{
    /**
     * Returns the number of items within the period.
     */
    public int getCount();

    /**
     * Returns the thumbnails of the period.
     *
     * @return an ArrayList<String> in which the strings are the names of the thumbnails.
     */
    public ArrayList<String> getThumbnails();

}
