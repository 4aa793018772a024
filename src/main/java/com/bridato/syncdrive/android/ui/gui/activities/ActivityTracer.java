package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Base of the app's screens: an AppCompatActivity that writes each step of its life to the log
 * (tag "ActivityTracer"), so the order in which the screens come and go can be followed.
 */
public abstract class ActivityTracer extends AppCompatActivity {

    static final String TAG = "ActivityTracer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, getClass().getSimpleName() + ".onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, getClass().getSimpleName() + ".onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, getClass().getSimpleName() + ".onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, getClass().getSimpleName() + ".onDestroy");
        super.onDestroy();
    }
}
