/*
 * Holds one period's result: its start time in milliseconds, the number of changed contacts and
 * their icon URIs. RemoteAccessManager builds it.
 */
package com.vallevel.service.remoteaccess;

import com.vallevel.api.remoteaccess.IContactActivity;

import java.util.ArrayList;

/**
 * The contacts changed since a date, as the last refresh counted them.
 */
public class TContactActivity implements IContactActivity
{
    private final long date;
    private final int count;
    /**
     * The constructor's list is kept and returned as is, so later changes to it show through
     * getThumbnails.
     */
    private final ArrayList<String> thumbnails;

    public TContactActivity(long date, int count, ArrayList<String> thumbnails)
    {
        this.date = date;
        this.count = count;
        this.thumbnails = thumbnails;
    }

    @Override
    public long getDate()
    {
        return date;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public ArrayList<String> getThumbnails()
    {
        return thumbnails;
    }
}
