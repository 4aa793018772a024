/*
 * Send-button listener that, when the intro allows starting, switches to send mode, broadcasts
 * update code 4 and calls startSending on the intro.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;

class IntroSendClickListener implements View.OnClickListener
{
  /**
   * Must be assigned before a click; this class never sets it.
   */
  ClientContentTransferIntro intro;
  
  @Override
  public void onClick(View paramView) {
    if (intro.isStartAllowed()) {
      MobileContentTransferIntro.receiveModeActive = false;
      MobileContentTransferIntro.sendModeActive = true;
      MctUpdateBroadcast.send(intro.getApplicationContext(), 4, null, null, null);
      // Goes straight to startSending with no permission check.
      intro.startSending();
    }
  }
}
