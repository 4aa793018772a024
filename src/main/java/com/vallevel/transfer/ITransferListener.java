package com.vallevel.transfer;

/**
 * StreamProcessor passes zero-based indices, and reports no completion when a write fails.
 */
public interface ITransferListener 
{
	/**
	 * Called for each transferred item
	 * 
	 * @param nItem index of the transferred item
	 * @param itemsCount total number of items
	 */
	public abstract void onTransferProgress(int nItem, int itemsCount);
	
    /**
     * Called when the transfer is terminated
     */
    public abstract void onTransferComplete();
    
}
