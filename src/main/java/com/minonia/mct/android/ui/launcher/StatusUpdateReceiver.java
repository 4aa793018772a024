package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the launcher's status broadcasts to its observer: MCT_EVENT_ID as the status,
 * MCT_EVENT_ID_DSC as the message ("" when the event has none) and every extra as a
 * "key=value" line of the data.
 */
public class StatusUpdateReceiver extends BroadcastReceiver {

    private StatusObserver observer;

    public void setObserver(StatusObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (observer == null || extras == null) {
            return;
        }
        StringBuilder data = new StringBuilder();
        for (String key : extras.keySet()) {
            data.append(key).append('=').append(extras.get(key)).append('\n');
        }
        String message = extras.getString("MCT_EVENT_ID_DSC");
        observer.onStatusChanged(extras.getInt("MCT_EVENT_ID"), message == null ? "" : message, data.toString());
    }
}
