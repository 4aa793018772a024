package com.bridato.syncdrive.android.model.application;

import com.minonia.util.Log;

import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps java.util's default time zone the device's, for the dates and time zone the app records.
 */
@Singleton
public class TimeChange {

    private final Log log;

    @Inject
    public TimeChange(Log log) {
        this.log = log;
    }

    public void initialize() {
        update();
        log.debug("TimeChange", "initialize(): time zone %s", TimeZone.getDefault().getID());
    }

    /** Drops the cached default zone, so the next use reads the device's zone again. */
    static void update() {
        TimeZone.setDefault(null);
    }
}
