package com.minonia.mct.android.ui.launcher;

/**
 * Told of each launcher status broadcast: the event id, its text and its extras as
 * "key=value" lines.
 */
public interface StatusObserver {

    void onStatusChanged(int status, String message, String data);
}
