package com.vallevel.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 
 * Manage the export of contactsfrom device database to vCard 
 * and the import of these contacts vCard to device database 
 * as well as SIM card contacts
 * 
 */
public interface IContactVcard 
{ 
	/**
	 * Open methods will initialize objects of ContactVcard instance
	 * The user can destroy all the objects using close method
	 * @throws IOException
	 */
    public void open() throws IOException;
    
    /**
	 * Close methods will destroy objects of ContactVcard instance
	 */
    public void close();
             
    /**
     * Import contacts, present in the SIM card, on the device.
     *
     * @param importListener the listener notified of the import progress
     * and completion.
     */
    public void importContacts(IContactImportListener importListener);
    
    /**
     * @return the items that were only partially transferred
     */
    List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems();

    /**
     * 
     * @param listener notified of the export progress and completion
     * @param tempDir path of the file the contact list is written to
     * @return the corresponding contact list in an InputStream
     */
    public InputStream exportToStream(ITransferListener listener, String tempDir);
    
    /**
     * Import from an InputStream containing a list of vCard contacts
     * @param is
     * @param listener
     * @throws IOException
     */
    public void importFromStream(InputStream is, ITransferListener listener)throws IOException;           
    /**
     * Get the number of processed item
     * @return the number of processed items
     */
    public int getProcessedCount();
    /**
     * Get the remaining number of item to process
     * @return the remaining number of items
     */
    public int getRemainingCount();   
}
