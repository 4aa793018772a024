/*
 * Deferred answer to a peer's getItems request, created by ServerCallbacks.getItems.
 * getFullCollection waits for local extraction to reach 100 percent when the user-inventory header
 * is present, then reads the collection from the source-side DB, optionally for one folder.
 * getCurrentCollection returns whatever Mct holds right now. Both apply the wrapper's contacts
 * compatibility rewrite. Unless the wrapper is already in the requesting state, both also start a
 * background thread.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.text.TextUtils;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Status.Statuses;

import java.util.Map;

class ItemCollectionResult
implements IGetItemCollectionResult
{
    final Map headers, params;
    final ServerCallbacks owner;

    ItemCollectionResult
                    (
                    final ServerCallbacks jsEngine
                    ,
                    final Map headers
                    ,
                    final Map params
                    )
                {
        owner = jsEngine;
        this.headers = headers;
        this.params = params;
    }

    @Override
    public ItemCollection getFullCollection()
    {
        ItemCollection items = null;

        String inventoryHeader = (String)headers.get( "user-inventory" );

        Thread thread;

        if ( owner.owner.currentStatus != Statuses.requesting ) {

            thread = new Thread( new ItemsLoadThread(this) );
            thread.start();
        }
        if ( inventoryHeader != null )
        {
            // Extraction is stopped first, then progress is polled every 500 ms. An interrupt
            // breaks out, and the progress check below then decides whether the DB is read at all.
            Mct.getInstance().stopInventoryExtraction();

            // wait until the local inventory is fully extracted
            while ( Mct.getInstance().getProgress() != 100 )
            {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) { break; }
            }
        }

        if ( Mct.getInstance().getProgress() == 100 )
        {
            String folder = (String) params.get( "folder" );
            DB_SOURCE_SIDE dbSourceSide = new DB_SOURCE_SIDE( owner.owner.context, false );
            // A blank or missing folder reads the whole collection, passing a null folder and an
            // empty second argument.
            if (!TextUtils.isEmpty(folder)) {
                items = dbSourceSide.getItemCollection( folder, null );
            } else {
                items = dbSourceSide.getItemCollection( null, "" );
            }
            dbSourceSide.close();

            owner.owner.applyContactCompatibility( items );
        }

        if ( items != null )
            { Logging.debug( "ServiceWrapper.getItems", "collection item count : " +  items.getItemCount() ); }
        else
            { Logging.debug( "ServiceWrapper.getItems", "collection is null " ); }

        return items != null ? items : null;
    }

    @Override
    public ItemCollection getCurrentCollection()
    {
        ItemCollection items;
        items = Mct.getInstance().getItemCollection();

        // Called even when items is null, because applyContactCompatibility checks for that
        // itself.
        owner.owner.applyContactCompatibility( items );

        Thread thread;

        if ( owner.owner.currentStatus != Statuses.requesting ) {

            thread = new Thread( new ItemsBroadcastThread(this) );
            thread.start();

        }
        return items;
    }

    @Override
    public int getProgress()
        { return Mct.getInstance().getProgress(); }
}
