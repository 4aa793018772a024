/*
 * Builds a p2p helper from a pair string. If the base has no service interface yet, it waits for
 * the connecting flag to drop, then takes the bandwidth and host address from the parsed QRCode
 * and gathers content on a separate thread, so construction returns without waiting for it.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;

import com.minonia.p2p.utilities.QRCode;

public class MctP2PHelper extends HeadlessMCTHelperRoot {
	
	protected static String logTag2 = MctP2PHelper.class.getSimpleName();
	
	public MctP2PHelper(LauncherIntentService service,  Context appContext, Application application, String accessToken, String lcid, String pairString)
	{
	
		super(service, appContext, application, accessToken, lcid);
        
		if (serviceInterface == null)
		{
			try
			{
				Thread.sleep (250);
     			
				while (connecting == true)
				{
					Thread.sleep (50);
				}
			}
			catch (InterruptedException e1) 
			{
				// An interrupt ends the wait early and construction continues.
				e1.printStackTrace();
			}
		}

		QRCode qrCode = new QRCode (pairString);
		
		this.testBandwidth(qrCode.getBandwidthParameter());
		
		this.setHostAddress(qrCode.getIp());
		
		try {
			new Thread(new Runnable() 
			{
				@Override
				public void run() {

				gatherContent();
				}
			}).start();

		}
		catch (Exception e)
		{
		}
		
	}
	
	

}
