/*
 * Receives the peer's contact cards as a stream, copies it to filePath and reports the count
 * through the caller's one-element array. ServiceStub.getContactsCards presets that slot to -1 and
 * reads it once the request returns. The -1 therefore remains when the file cannot be written, on
 * error, or when the reply is unauthorized.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.common.P2PException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class ContactsCardsCallback
implements IGetContactsCardsCallback
{
    ServiceStub owner;
    String filePath;
    int[] outResult;


    ContactsCardsCallback( ServiceStub client,  String filePath, int[] outResult ) {

        owner = client;
        this.filePath = filePath;
        this.outResult = outResult;
    }

    @Override
    public void success( int contactsCount, InputStream result ) {
        try {
            try ( FileOutputStream fileOutputStream = new FileOutputStream( filePath ) ) {
                IOUtils.copy( result, fileOutputStream );
            }

            // The count is set only after the copy has finished, so an IOException part-way
            // through never reports a count.
            outResult[0] = contactsCount;

            return;
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        }

        return;
    }

    @Override
    public void error( P2PException result ) { }

    @Override
    public void unauthorized() { }
}
