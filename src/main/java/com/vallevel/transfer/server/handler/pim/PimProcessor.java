package com.vallevel.transfer.server.handler.pim;

import android.content.Context;

import com.vallevel.service.sync.AccountController;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.parser.xml.XmlParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the contacts of an exported item list into the accounts its AccountController gives.
 * Only the members ContactVcardImpl calls are here; the import itself belongs to the restore
 * side and is not written yet.
 */
public class PimProcessor
{
    private final Context context;
    private final AccountController accountController;
    private final int pimType;
    private final List<IPIMPartiallyTransferredItem> partiallyTransferredItems = new ArrayList<IPIMPartiallyTransferredItem>();

    public PimProcessor(Context context, AccountController accountController, int pimType)
    {
        this.context = context;
        this.accountController = accountController;
        this.pimType = pimType;
    }

    public void open()
    {
        partiallyTransferredItems.clear();
    }

    public void close()
    {
    }

    public void importFromStream(InputStream is, ITransferListener listener) throws XmlParserException, IOException
    {
        throw new UnsupportedOperationException("contacts import is not written yet");
    }

    public List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems()
    {
        return partiallyTransferredItems;
    }
}
