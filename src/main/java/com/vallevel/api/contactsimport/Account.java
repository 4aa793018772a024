package com.vallevel.api.contactsimport;

/**
 * A contact account as the contacts import sees it: default (the destination of imports) or SIM,
 * with its number of contacts when asked for.
 */
public class Account
{
    private final String name;
    private final String type;
    private final boolean isDefault;
    private final boolean isSim;
    private final long contactCount;

    public Account(String name, String type, boolean isDefault, boolean isSim, long contactCount)
    {
        this.name = name;
        this.type = type;
        this.isDefault = isDefault;
        this.isSim = isSim;
        this.contactCount = contactCount;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public boolean isSim()
    {
        return isSim;
    }

    public long getContactCount()
    {
        return contactCount;
    }
}
