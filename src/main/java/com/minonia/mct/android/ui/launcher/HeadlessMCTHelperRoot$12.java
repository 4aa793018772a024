/*
 * Receives the default SMS app check broadcast, stores its boolean extra in the helper's
 * defaultSmsAppResult (false when absent), then wakes one thread waiting on the helper's
 * resultLock.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadlessMCTHelperRoot$12 extends BroadcastReceiver
{
    HeadlessMCTHelperRoot helper;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.helper.log.debug(HeadlessMCTHelperRoot.logTag, "Received broadcast default app check");
        this.helper.defaultSmsAppResult = intent.getBooleanExtra("BroadcastDefaultSmsAppCheckResult", false);
        synchronized (this.helper.resultLock)
        {
            this.helper.resultLock.notify();
        }
    }
}
