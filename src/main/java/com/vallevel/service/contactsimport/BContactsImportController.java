package com.vallevel.service.contactsimport;

import android.content.Context;
import android.os.Handler;

/**
 * Base of the contacts imports: queries the contacts to import, then imports them one by one,
 * telling the listener the start (state 0, with the total), each item (state 1, with its result:
 * -1 imported, -5 not imported) and the end (state 2, result -1).
 */
public abstract class BContactsImportController
{
    public interface IImportEventListener
    {
        boolean onImportState(int state, String itemDescription, long itemSynced, long totalToSync, int importResult);
    }

    protected final Context context;
    private final IImportEventListener listener;
    private final Handler handler;

    /**
     * @param handler where the events are posted; null calls the listener on the importing thread
     */
    protected BContactsImportController(Context context, IImportEventListener listener, Handler handler)
    {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Finds the contacts to import; false when they can't be read.
     */
    public abstract boolean startQuery();

    /**
     * Imports what startQuery found. Stops with InterruptedException when the thread is
     * interrupted.
     */
    public abstract void startImport() throws InterruptedException;

    protected final void notifyState(final int state, final String itemDescription, final long itemSynced, final long totalToSync, final int importResult)
    {
        if (handler == null)
        {
            listener.onImportState(state, itemDescription, itemSynced, totalToSync, importResult);
        }
        else
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onImportState(state, itemDescription, itemSynced, totalToSync, importResult);
                }
            });
        }
    }
}
