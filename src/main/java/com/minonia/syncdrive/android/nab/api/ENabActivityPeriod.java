package com.minonia.syncdrive.android.nab.api;

/**
 * The periods of the contact activity: today, 7 and 30 days ago.
 */
public enum ENabActivityPeriod
{
    TODAY, SEVENDAYS, THIRTYDAYS
}
