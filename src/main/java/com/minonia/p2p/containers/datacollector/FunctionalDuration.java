/*
 * Records times, payloads and outcome for the pairing, scan, selection and transfer steps,
 * uploaded as a row of MCTFunctionalDuration.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

/**
 * Times, payloads and outcome of the steps of a transfer (pairing, scan, selection, transfer):
 * table MCTFunctionalDuration.
 */
public class FunctionalDuration extends Base {

    /**
     * Only transfer_start has a setter here. The other values are stored by callers through put
     * under these exact names, or come from read, and DcInterpreter writes them in this order.
     */
    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("device_pairing_time", "long"),
            new DcColumnInfo("content_scanning_time", "long"),
            new DcColumnInfo("content_selection_time", "long"),
            new DcColumnInfo("content_selection", "long"),
            new DcColumnInfo("total_payload", "long"),
            new DcColumnInfo("selected_payload", "long"),
            new DcColumnInfo("selected_bytes", "long"),
            new DcColumnInfo("selected_items", "long"),
            new DcColumnInfo("initial_transfer_estimate", "long"),
            new DcColumnInfo("transfer_start", "date"),
            new DcColumnInfo("total_transfer_time", "long"),
            new DcColumnInfo("transferred_payload", "long"),
            new DcColumnInfo("post_processing_time", "long"),
            new DcColumnInfo("transfer_status", "string"),
            new DcColumnInfo("stop_reason", "long")
    };

    /**
     * Stores the text Utils.formatDate gives under "transfer_start", the single "date" column of
     * this table.
     */
    public void setStartDate(Date date) {
        put("transfer_start", Utils.formatDate(date));
    }
}
