/*
 * Answers version queries: for the getVersion action it sends a reply broadcast whose action is
 * the sender's launchSource plus .getVersion. The reply carries this package name, fixed version
 * values and connection requirements. Other actions are ignored.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageListener extends BroadcastReceiver {
   private final String tag = "MessageListener";


@Override
public void onReceive(Context context, Intent intent) { 

	String action = intent.getAction();
	
	 if (action.contentEquals("com.minonia.mct.getVersion"))
	 {
		String source = intent.getStringExtra("launchSource");
		String version = intent.getStringExtra("launchVersion");

		Log.d(tag, "Received broadcast " + action + " from " + source + " Version: " + version);
		
        Intent i = new Intent();
        // For example, launchSource com.example.app gives the reply action
        // com.example.app.getVersion, so the asker can listen on an action of its own.
        String returnIntent = source + ".getVersion";
        
        i.setAction(returnIntent);
      
        String launchSource = context.getApplicationContext().getPackageName();
        String launchVersion = "1.0";
        
        i.putExtra("launchSource", launchSource);
        i.putExtra("launchVersion",launchVersion);
        i.putExtra("internalVersion", 1);
        i.putExtra("mctClientApiVersion", "1.0,1.1");
        i.putExtra("cellConnectionRequired", true);
        i.putExtra("internetConnectionRequired", true);
        i.putExtra("wifiConnectionRequired", true);
        
        Log.d(tag, "Sending broadcast " + returnIntent + " launchSource: " + launchSource + " launchVersion: " + launchVersion + " internalVersion: 1");
       
		
	    context.sendBroadcast(i);
	    
	 }
	
}

}
