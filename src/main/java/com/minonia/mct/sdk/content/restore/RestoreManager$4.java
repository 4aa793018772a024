package com.minonia.mct.sdk.content.restore;

import com.minonia.mct.sdk.interfaces.TransferProgress;

/**
 * Bridges the events of the user dictionary restore to TransferProgress, as RestoreManager$3 does.
 */
class RestoreManager$4 extends RestoreManager$3 {

  RestoreManager$4(RestoreManager manager, TransferProgress progress)
  {
    super(manager, progress);
  }
}
