/*
 * Click listener for a dialog button. It shows a short "Exiting" toast, then either finishes only
 * the owning activity (finishOnly true) or hands that activity to SyncDrive.exitApplication to
 * exit the whole app.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

class ContentTransferBaseActivity$1 implements DialogInterface.OnClickListener
{
  final ContentTransferBaseActivity activity;
  final boolean finishOnly;

  ContentTransferBaseActivity$1(ContentTransferBaseActivity paramContentTransferBaseActivity, boolean paramBoolean)
  {
    this.activity = paramContentTransferBaseActivity;
    this.finishOnly = paramBoolean;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    Toast.makeText(this.activity.getApplicationContext(), "Exiting", 0).show();

    if (this.finishOnly) {
      this.activity.finish();
    } else {
      SyncDrive.exitApplication(this.activity);
    }
  }
}
