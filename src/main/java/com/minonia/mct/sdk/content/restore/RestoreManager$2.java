package com.minonia.mct.sdk.content.restore;

import com.minonia.mct.sdk.contacts.ContactOperations;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Callback for each vCard contact restore; it reports errors against the category and counts
 * restored contacts, updating progress and the summary.
 */
class RestoreManager$2 implements ContactOperations.ContactsRestoreCallback {
  final RestoreManager manager;
  final TransferProgress progress;
  final RestoreCategoryInfo restoreCategoryInfo;
  /**
   * A one-element array, so one count is shared and increased across the callbacks of all vCards
   * in one restore.
   */
  final int[] counter;

  RestoreManager$2(RestoreManager manager, TransferProgress progress, RestoreCategoryInfo restoreCategoryInfo, int[] counter)
  {
    this.manager = manager;
    this.progress = progress;
    this.restoreCategoryInfo = restoreCategoryInfo;
    this.counter = counter;
  }

  @Override
  public final void onError(Exception exception)
  {
    progress.onCategoryError(restoreCategoryInfo.getCategoryName(), exception);
  }
  
  @Override
  public final void onContactRestored()
  {
    // Pre-increment makes the first restored contact report 1 of totalCount.
    progress.onProgress(restoreCategoryInfo.getCategoryName(), new ProgressInfo(++counter[0], manager.totalCount));
    manager.appendSummary("contacts.sync", counter[0]);
  }
}
