/*
 * One record of the app run, with launch, version, end and upload dates and the timeline length,
 * uploaded as a row of MCTApplication.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

/** The app's run: launch, version, end and upload dates: table MCTApplication. */
public class Application extends Base {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("launch_date", "date"),
            new DcColumnInfo("notification_launch", "string"),
            new DcColumnInfo("version", "string"),
            new DcColumnInfo("time_line_days", "long"),
            new DcColumnInfo("transfer_end", "date"),
            new DcColumnInfo("end_date", "date"),
            new DcColumnInfo("upload_date", "date")
    };

    /**
     * Stores the date as the text Utils.formatDate gives, under the same name as the "date"
     * column, so DcInterpreter.baseToRow writes it into that column.
     */
    public void setEndDate(Date date) {
        put("end_date", Utils.formatDate(date));
    }

    public void setUploadDate(Date date) {
        put("upload_date", Utils.formatDate(date));
    }
}
