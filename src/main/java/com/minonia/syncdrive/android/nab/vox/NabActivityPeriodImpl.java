/*
 * Holds an item count and a list of thumbnail names as a serializable INabActivityPeriod, with
 * custom writeObject and readObject that write the count first and then the list, so both methods
 * must keep the same order.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class NabActivityPeriodImpl implements INabActivityPeriod
{
    /**
     * Fixed at zero; changing it makes objects written with the old value unreadable.
     */
    private static final long serialVersionUID = 0;

    private int mCount;
    private ArrayList<String> mThumbnails;

    public NabActivityPeriodImpl(int count, ArrayList<String> thumbnails)
    {
        this.mCount = count;
        // The list reference is stored as given, so later changes by the caller show through
        // getThumbnails.
        this.mThumbnails = thumbnails;
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override
    public ArrayList<String> getThumbnails()
    {
        return mThumbnails;
    }

    private void writeObject(ObjectOutputStream o) throws IOException
    {
        o.writeInt(this.mCount);
        o.writeObject(this.mThumbnails);
    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
    {
        this.mCount = o.readInt();
        this.mThumbnails = (ArrayList<String>)o.readObject();
    }

}
