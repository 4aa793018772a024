package com.vallevel.transfer;

/**
 * Fed by ContactImportListener; onImportComplete follows only a successful import, never a
 * failure.
 */
public interface IContactImportListener 
{
    /**
     * Called by the import phase to notify controller
     * about the import status
     * 
     * @param progress : current synced item
     * @param total total item to sync
     */
	public void onImportProgress(int progress, int total);

	/**
	 * Called by the import phase to notify controller
     * that import is terminated
	 */
	public void onImportComplete();
}
