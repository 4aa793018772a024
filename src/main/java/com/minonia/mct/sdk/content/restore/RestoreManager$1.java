/*
 * Listener for the contacts importer: it mirrors each progress step into a shared ProgressInfo and
 * the progress notification, and on completion hands the partially transferred items to
 * RestoreManager and announces them by local broadcast.
 */
package com.minonia.mct.sdk.content.restore;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.ITransferListener;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

class RestoreManager$1 implements ITransferListener {
  final RestoreManager manager;
  final ProgressInfo info;
  final TransferProgress progress;
  final IContactVcard vcard;

  RestoreManager$1(RestoreManager manager, ProgressInfo info, TransferProgress progress, IContactVcard vcard)
  {
    this.manager = manager;
    this.info = info;
    this.progress = progress;
    this.vcard = vcard;
  }

  @Override
  public final void onTransferProgress(int current, int maximum)
  {
    info.setProgress(current);
    info.setMaximum(maximum);
    
    // Read by transferContacts after the import to put the processed count into the summary.
    manager.processedCount = current;
    
    progress.onProgress("contacts.sync", info);
    RestoreManager.showProgressNotification(manager, "contacts.sync", false, current, maximum);
  }
  
  @Override
  public final void onTransferComplete()
  {
    // Stored before the broadcast so receivers calling RestoreManager.getPartiallyTransferred see
    // the new list.
    RestoreManager.partiallyTransferred = vcard.getPartiallyTransferredItems();
    
    if (RestoreManager.partiallyTransferred != null)
    {
      Intent intent = new Intent("com.minonia.mct.sdk.content.restore.partiallyTransferredContacts");
      LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);
    }
    // Repeats the last reported values as a final update.
    progress.onProgress("contacts.sync", info);
  }
}
