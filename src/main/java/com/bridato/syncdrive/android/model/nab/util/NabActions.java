package com.bridato.syncdrive.android.model.nab.util;

/**
 * The NAB calls whose success a NabResultHandler hears of.
 */
public enum NabActions {
    IMPORT_SIM_CONTACTS,
    SYNC,
    GET_REMOTE_ACCOUNTS,
    REFRESH_CONTACT_ACTIVITY
}
