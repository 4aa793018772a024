package com.minonia.mct.sdk.content.restore;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Bridges the events of a settings restore (bookmarks; user dictionary and wifi through its
 * subclasses) to TransferProgress. The completion is reported as the category's last progress.
 */
class RestoreManager$3 implements ContentProgress {
  final RestoreManager manager;
  final TransferProgress progress;

  RestoreManager$3(RestoreManager manager, TransferProgress progress)
  {
    this.manager = manager;
    this.progress = progress;
  }

  @Override
  public final void onProgress(ProgressInfo progressInfo)
  {
  }

  @Override
  public final void onError(Exception exception)
  {
    progress.onError(exception);
  }

  @Override
  public final void onComplete()
  {
  }

  @Override
  public final void onCategoryProgress(String category, ProgressInfo progressInfo)
  {
    progress.onProgress(category, progressInfo);
  }

  @Override
  public final void onCategoryError(String category, Exception exception)
  {
    progress.onCategoryError(category, exception);
  }

  @Override
  public final void onCategoryComplete(String category, long count)
  {
    progress.onProgress(category, new ProgressInfo(count, count));
  }

  @Override
  public final void onEnd()
  {
  }
}
