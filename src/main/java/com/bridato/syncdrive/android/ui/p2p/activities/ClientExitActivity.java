/*
 * The final screen after a transfer: saved download, recommendation and feedback flags choose the
 * exit button's label, a resource flag chooses between the single exit button and a row of finish
 * buttons, and the back key is swallowed. An exit or finish click records which label was used,
 * restores the Wi-Fi configuration, exits the application and starts an app recommendation
 * populator. The populator field also guards against handling the exit twice.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.AppRecommendationPopulator;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;

import javax.inject.Inject;

public class ClientExitActivity extends ContentTransferBaseActivity implements View.OnClickListener, Constants
{
  private static String LOG_TAG;
  /**
   * Null until the first exit click, and non-null afterwards, so later clicks only log a warning.
   */
  private AppRecommendationPopulator recommendationPopulator;
  @Inject
  protected AutoConnectionHandler mAutoConnectionHandler;
  @Inject
  protected DialogFactory mDialogFactory;
  @Inject
  protected MobileContentTransfer mMobileContentTransfer;
  /**
   * These flags are loaded from preferences in onCreate and decide the exit button's label.
   */
  protected boolean recommendationCompleted = false;
  protected boolean stopDownload;
  protected int feedbackStatus;
  protected int recommendStatus;
  protected boolean feedbackCompleted;

  protected Button exitButton;

  static
  {
    LOG_TAG = "ClientExitActivity";
  }
  
  @Override
protected final Object getLogContext(){
	  return "MCT_ExitTarget";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // While exiting, no layout is set and exitButton stays null.
    if (!isExiting()) {
      setContentView(R.layout.client_exit);
      setActionBarTitleRes(R.string.mct_exit_title);
      boolean showFinishButton = getResources().getBoolean(R.bool.show_finish_button);
      exitButton = ((Button)findViewById(R.id.exit_button));
      exitButton.setOnClickListener(this);
      // 8 and 0 are View.GONE and View.VISIBLE, so the exit button is hidden exactly when the
      // finish-button row is shown.
      exitButton.setVisibility(showFinishButton ? 8 : 0);
      stopDownload = mPreferencesEndPoint.getBoolean("download_app_stop");
      feedbackStatus = mPreferencesEndPoint.getInt("feedback_status", 0);
      recommendStatus = mPreferencesEndPoint.getInt("recommend_status", 0);
      recommendationCompleted = mPreferencesEndPoint.getBoolean("recommendation_completed");
      feedbackCompleted = mPreferencesEndPoint.getBoolean("feedback_completed");
      mLog.debug(getLogContext().toString(), "mStopDownload=" + stopDownload + " recommendStatus= " + recommendStatus + "FeedbackStatus= " + feedbackStatus + "RecommendationComplete" + recommendationCompleted);

      // Example: recommendStatus 1, recommendation not completed and download not stopped gives a
      // 270 dp wide button labelled for download. With recommendStatus 1, feedbackStatus 1 and
      // stopDownload true, the feedback branch runs instead.
      if ((!recommendationCompleted) && (!stopDownload) && (recommendStatus == 1)) {
        int width = (int)TypedValue.applyDimension(1, 270.0F, getResources().getDisplayMetrics());
        exitButton.setWidth(width);
        exitButton.setText(R.string.finish_and_download);
      }
      else if ((!feedbackCompleted) && (feedbackStatus == 1) && (recommendStatus == 1)) {
        // feedback_completed is saved as soon as the feedback label is chosen, so a later visit
        // does not pick the feedback label again.
        mPreferencesEndPoint.putBoolean("feedback_completed", true);
        exitButton.setText(R.string.finish_and_feedback);
      }

      findViewById(R.id.finish_buttons)
              .setVisibility(showFinishButton ? 0 : 8);
      ((Button)findViewById(R.id.finish_button))
              .setOnClickListener(this);

      ((Button)findViewById(R.id.secondary_button))
              .setOnClickListener(this);

      tryAutoConnect(mAutoConnectionHandler,true, false);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Key code 4 is KEYCODE_BACK; returning true consumes it, so back does nothing here.
    return keyCode == 4 ? true : super.onKeyDown(keyCode, event);
  }

  @Override
  public void onClick(View v)
  {
    // secondary_button shares this listener but matches neither id, so its clicks do nothing here.
    if ((v.getId() == R.id.exit_button) || (v.getId() == R.id.finish_button)) {
      if (recommendationPopulator != null) {
        mLog.warn(LOG_TAG, "Seems multiple button click events for exit");
      } else {
        // The finish_button path also reads exitButton's label to choose between "Finish &
        // Download" and "Finish".
        if (exitButton.getText().toString().equals(getResources().getString(R.string.finish_and_download))) {
          setAdditionalValue("MCT_MarketingPage", "Finish & Download");
        } else {
          setAdditionalValue("MCT_MarketingPage", "Finish");
        }
        restoreWifiConfig(this);
        SyncDrive.exitApplication(this);
        // Built with the application context and started only after exitApplication has been
        // called.
        recommendationPopulator = new AppRecommendationPopulator(getApplicationContext(), mPreferencesEndPoint, mLog, mDataCollectionWrapper, mInstrumentationManager, mUncaughtExceptionHelper);
        recommendationPopulator.start();
      }
    }
  }
}
