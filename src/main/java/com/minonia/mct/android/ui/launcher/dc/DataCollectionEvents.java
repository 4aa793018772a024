package com.minonia.mct.android.ui.launcher.dc;

/**
 * The data collection events of the headless launcher.
 */
public class DataCollectionEvents {

    /** What a launcher record is about, or what to do with the records. */
    public enum DCEvents {
        DC_APPLICATION_DETAILS,
        DC_DEVICE_DETAILS,
        DC_NETWORKING_DETAIIS,
        DC_ACCOUNT_DETAILS,
        DC_FUNCTIONAL_DURATION_DETAILS,
        DC_OTG_DETAILS,
        DC_ADDITIONAL_DETAILS,
        DC_CONTENT_DETAILS,
        DC_SOURCE_DEVICE_DETAILS,
        DC_PAGE_ENTER,
        DC_PAGE_LEFT,
        DC_UPLOAD
    }
}
