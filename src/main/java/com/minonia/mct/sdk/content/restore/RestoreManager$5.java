package com.minonia.mct.sdk.content.restore;

import com.minonia.mct.sdk.interfaces.TransferProgress;

/**
 * Bridges the events of the wifi (sound and display) restore to TransferProgress, as RestoreManager$3 does.
 */
class RestoreManager$5 extends RestoreManager$3 {

  RestoreManager$5(RestoreManager manager, TransferProgress progress)
  {
    super(manager, progress);
  }
}
