package com.minonia.mct.sdk.content.restore;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Bridges the import events of one message, call log or settings category to the TransferProgress
 * and to RestoreManager's notifications.
 */
class RestoreManager$6 implements MctMessagesUtil.ProgressListener {
  final RestoreManager manager;
  final TransferProgress progress;
  final String categoryName;

  RestoreManager$6(RestoreManager manager, TransferProgress progress, String categoryName)
  {
    this.manager = manager;
    this.progress = progress;
    this.categoryName = categoryName;
  }

  @Override
  public final void onError(Exception exception)
  {
    progress.onCategoryError(categoryName, exception);
  }
  
  @Override
  public final void onComplete(int count)
  {
    // Adds the category's final count to the summary notification.
    manager.appendSummary(categoryName, count);
  }
  
  @Override
  public final void onProgress(int current, int maximum)
  {
    progress.onProgress(categoryName, new ProgressInfo(current, maximum));
    // Passes true so a tap on the notification sends the manager's broadcast action.
    RestoreManager.showProgressNotification(manager, categoryName, true, current, maximum);
  }
  
  @Override
  public final void onCancelled(int maximum)
  {
    // A maximum of -1 leaves the notification text empty.
    manager.showNotification(categoryName, maximum);
  }
}
