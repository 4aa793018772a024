package com.vallevel.api.remoteaccess;

import java.util.ArrayList;

/**
 * The contacts changed since a date: how many, and the thumbnails of the latest.
 */
public interface IContactActivity
{
    long getDate();

    int getCount();

    ArrayList<String> getThumbnails();
}
