/*
 * Receive-button listener that, when the intro allows starting, switches to receive mode,
 * broadcasts update code 3 and calls startContentTransfer directly, without the permission and
 * scope checks of the intro's own receive button.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;

class IntroReceiveClickListener implements View.OnClickListener
{
  /**
   * Must be assigned before a click arrives; nothing in this class sets it.
   */
  ClientContentTransferIntro intro;
  
  @Override
  public void onClick(View paramView) {
    if (intro.isStartAllowed()) {
      MobileContentTransferIntro.sendModeActive = false;
      MobileContentTransferIntro.receiveModeActive = true;
      MctUpdateBroadcast.send(intro.getApplicationContext(), 3, null, null, null);
      intro.startContentTransfer();
    }
  }
}
