package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;

/**
 * A send-button handler that acts only when the intro allows a start.
 */
class IntroSendClickListener implements View.OnClickListener
{
  ClientContentTransferIntro intro;
  
  @Override
  public void onClick(View paramView) {
    if (intro.isStartAllowed()) {
      ATTOverviewTransferActivity.receiveMode = false;
      ATTOverviewTransferActivity.sendMode = true;
      MctUpdateBroadcast.broadcastUpdate(intro.getApplicationContext(), 4, null, null, null);
      // Goes straight to proceedWithPermission with no permission check.
      intro.proceedWithPermission();
    }
  }
}
