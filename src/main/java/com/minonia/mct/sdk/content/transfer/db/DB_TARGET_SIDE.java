package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;

/**
 * The target side's store: the inventory received from the source, the category selection and
 * the transfer state (the file DB opens).
 */
public class DB_TARGET_SIDE extends DB {

    public DB_TARGET_SIDE(Context context) {
        super(context);
    }
}
