package com.vallevel.service;

/**
 * An object a service part shares with others under an id.
 */
public class ShareObject
{
    protected final String id;
    protected final Object object;

    public ShareObject(String id, Object object)
    {
        this.id = id;
        this.object = object;
    }
}
