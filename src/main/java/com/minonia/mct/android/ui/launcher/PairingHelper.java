/*
 * Starts pairing while it is being constructed. It waits until the base connecting flag drops,
 * stores the download path and modes, and sends code 4 for source or 3 for target. It then pairs
 * by cloud, pair string or USB device, in that order of precedence. With none of these it reports
 * code 8 and broadcasts completion; an exception or interrupt reports code 8 and is logged. The
 * waits block the caller, so the service builds it on a worker thread.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.support.v4.content.LocalBroadcastManager;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;

public class PairingHelper extends HeadlessMCTHelperRoot {
	
	protected static String logTag3 = PairingHelper.class.getSimpleName();
	
	public PairingHelper(LauncherIntentService service,  Context appContext, Application application, String accessToken,
                         String lcid, String transferType, String pairString, String transferMode, String categoryMode, String selectionAttributes, String downloadPath, UsbDevice device) {
	
		super(service, appContext, application, accessToken, lcid);
        
		try {
			
			// Polls every 100 ms; an interrupt from a service reset lands in the
			// InterruptedException handler.
			while (connecting == true)
            {
                Thread.sleep(100);
            }
			
            setDownloadPath(downloadPath);
            
        	Intent i = new Intent("com.minonia.mct.android.ui.mct_ready_to_pair");
            // The transferMode field takes the transfer type, while repositoryType takes the
            // source, target or both mode passed in; the checks below use repositoryType.
            this.transferMode = transferType;
            repositoryType = transferMode;

    		
    		if (repositoryType.contentEquals("source"))
    		{
            
                MctUpdateBroadcast.send(this.context, 4);
                
    		}
    		else if (repositoryType.contentEquals("target"))
    		{	
    			
    		    MctUpdateBroadcast.send(this.context, 3);               
    		}

    		 if (transferType.contentEquals("cloud"))
    		 {
    			 pairCloud (transferMode, categoryMode, selectionAttributes);
    		 }
    		 else 
    		 if (pairString != null && pairString.length() > 0) 
    		 {
    			 pairP2p (transferMode, pairString, categoryMode, selectionAttributes);
    		 }
    		 else 
    		 if (device != null)
    		 {
    			 pairOtg (transferMode, device, categoryMode, selectionAttributes);
    		 }
    		 else
    		 {
    			 // nothing to pair with: pairing failed, and the start ends as a finished one does
    			 MctUpdateBroadcast.send(this.context, 8, null);
    			 // LauncherIntentService handles this by releasing its helper, clearing its busy
    			 // flag and stopping itself.
    			 LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.minonia.mct.android.ui.transfer_complete"));
    		 }
    		 
		}
		catch (InterruptedException ie)
		{
			MctUpdateBroadcast.send(this.context, 8, null);

			
			log.error (logTag3, "InterruptedException in PairingHelper");
		}
		
		catch (Exception e)
		{
			MctUpdateBroadcast.send(this.context, 8, null);

			
			log.error (logTag3, "Exception in PairingHelper");
		}
		
	}
	
	private void pairCloud(String transferMode, String categoryMode, String selectionAttributes)
	{

		try
		{
			// Waits again for connecting to clear; an interrupt here is only logged and the cloud
			// setup continues.
			while (connecting == true)
			{
				Thread.sleep (100);
			}
				
		}
		catch (Exception exception)
		{
			log.error(logTag3, "ERROR in QRCode recognition: %s", exception);
		}

		
    	log.debug(logTag3, "pairCloud: Transfer Mode: " + transferMode + " Category Mode: " + categoryMode);

		// Cloud transfers are prepared with no address and port 0. Target mode then sets
		// isTargetMode before the category and transfer modes are applied.
		prepareTransfer("cloud", null, 0, null, null);

		if (transferMode.contentEquals("target"))
		{
			isTargetMode = true;
		}

		setCategoryMode (categoryMode, selectionAttributes);
		setTransferMode ("cloud");

	}

}
