/*
 * Turns progress and command broadcasts from the transfer flow into data-collection records.
 * onReceive branches first on the intent action (status updates, launcher data-collection events,
 * transfer commands) and then on an integer id in the extras. For each case it fills a fresh
 * JSONObject and passes it to DataCollectionUtils.recordEvent. Timestamp fields measure the
 * pairing, content scanning, category selection and transfer phases: each is set on its first
 * triggering event and reported in whole seconds. Per-category counts build up in the categories
 * object through updateCategoryStatus and setSelectedCategory, and recordContentDetails sends them
 * as one array when the transfer ends. onReceive logs through the log field without a null check,
 * so setLog has to run before the first broadcast; setOtgMode and the static uploadToQa flag
 * change which records are produced.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.p2p.helpers.Utils;
import com.minonia.util.Log;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps the phase timestamps and the category map across broadcasts, so measurements
 * only add up if the same registered instance receives every event of a session.
 */
public class DCEventsLListener extends BroadcastReceiver {

    private final String logTag = "DCEventsLListener";
    private Log log = null;
   
    // Hold the selected Category details
    private JSONObject categories = new JSONObject();
    
    /**
     * Millisecond timestamps from System.currentTimeMillis, where 0 means "not yet set"; each one
     * is written only under a "<= 0" guard and nothing in this class resets it, so it keeps its
     * first value for the life of the instance.
     */
    long contentScanningStartTime = 0;
    long contentScanningEndTime = 0;
    long devicePairingEndTime = 0;
    long pairingStartTime = 0;
    long selectionStartTime = 0;
    long selectionEndTime = 0;
    /**
     * Set from the first status event 23 that carries a positive byte total; while it stays 0,
     * every event 23 is treated as the total-payload report rather than a selection report.
     */
    long totalPayload = 0;
    long transferStartTime = 0;
    long transferEndTime = 0;
    /* Upload server selection
     * UPLOAD_SERVER value 1 sets false (default server)
     *                     2 sets true (QA server)
     */
    private static boolean uploadToQa = false; 
    
    /**
     * Must be called before the receiver gets broadcasts, since onReceive and the helper methods
     * log without checking for null.
     */
    public final void setLog(Log log) {
        this.log = log;
    }
    /**
     * When true, events 8, 17 and 14 also produce DC_OTG_DETAILS records, and event 28 reports
     * link_type "otg" instead of "qr".
     */
    private boolean otgMode = false;
    /**
     * Only setOtgMode checks log for null, so it may be called before setLog.
     */
    public final void setOtgMode(boolean otgMode) {
        if (log != null) {
            log.debug(logTag,"Set Otg mode:"+otgMode);
        }
        this.otgMode = otgMode;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string picks one of three independent branches; any other action is ignored
        // without recording anything.
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        
        try {
            // A new object for every broadcast, so keys never carry over between broadcasts,
            // though within one case they add up across several recordEvent calls.
            JSONObject data = new JSONObject();

            // Status-update branch: MCT_EVENT_ID selects the case, and ids without a case reach
            // the default and record nothing.
            if (action.contentEquals("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver")) {
                int eventId = bundle.getInt("MCT_EVENT_ID");
                switch (eventId) {
                    case 3:
                    case 4: {
                        // A repeated event 3 or 4 keeps the first pairing start, so the pairing
                        // time below is measured from the earliest of these events.
                        if(pairingStartTime <= 0) {
                            pairingStartTime = System.currentTimeMillis();
                            
                        }
                        log.debug(logTag, "pairingStartTime " + String.valueOf(pairingStartTime));
                        /*
                         * Record
                         * 1.Application Details
                         * 2.Device Details
                         * 3.Networking Details
                         * 4.Account Details
                         */
                        log.debug(logTag, "Recording " + DataCollectionEvents.DCEvents.DC_APPLICATION_DETAILS);
                        // launch_date goes only into the application-details record; the device,
                        // networking and account records are sent with null data.
                        data.put("launch_date", Utils.formatDate(new Date()));
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_APPLICATION_DETAILS, data, null);

                        log.debug(logTag, "Recording " + DataCollectionEvents.DCEvents.DC_DEVICE_DETAILS);
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_DEVICE_DETAILS, null, null);
                                
                        log.debug(logTag, "Recording " + DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS);
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS, null, null);
                        
                        log.debug(logTag, "Recording " + DataCollectionEvents.DCEvents.DC_ACCOUNT_DETAILS);
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_ACCOUNT_DETAILS, null, null);
                        break;
                    }
                    case 6: {
                        // Event 6 and event 23 both set the scanning end under the same guard, so
                        // whichever comes first fixes the scanning time.
                        if (contentScanningEndTime <= 0) {
                            contentScanningEndTime = System.currentTimeMillis();
                        }
                        // Integer division truncates to whole seconds, e.g. start 10000 and end
                        // 75500 give 65500 / 1000 = 65; if scanning never started, the start is 0
                        // and the result is the full epoch time in seconds.
                        long scanningTime = (contentScanningEndTime - contentScanningStartTime)/1000;
                        log.debug(logTag, "contentScanningEndTime " + String.valueOf(contentScanningEndTime)+" Total Scanning Time="+scanningTime);
                        log.debug(logTag, "Recording content_scanning_time "+ scanningTime);
                        data.put("content_scanning_time", scanningTime);
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);

                        // Now we are waiting for user to select the category
                        if(selectionStartTime <= 0) {
                            selectionStartTime = System.currentTimeMillis();
                        }
                        log.debug(logTag, "selectionStartTime " + String.valueOf(selectionStartTime));
                        // Event 6 also stores per-category counts carried in the same bundle.
                        updateCategoryStatus(bundle);
                        break;
                    }
                    case 7:
                    case 31: {
                        // Events 7 and 31 share the pairing-end timestamp; only the first of
                        // either sets it.
                        if (devicePairingEndTime <= 0) {
                            devicePairingEndTime = System.currentTimeMillis();
                        }
                        // Example: pairing started at 1000 and ended at 4200 gives 3200 / 1000 = 3
                        // seconds.
                        long pairingTime = (devicePairingEndTime - pairingStartTime)/1000;
                        // For event 31 the same data object first gets status and link_type, so
                        // the duration record sent afterwards also carries those two keys next to
                        // device_pairing_time.
                        if (eventId == 31) {
                            log.debug(logTag, "Recording OTG Event 300 "+ pairingTime);
                            data.put("status", "300");
                            data.put("link_type", "otg");
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_OTG_DETAILS, data, null);
                        }
                        log.debug(logTag, "Recording device_pairing_time " + pairingTime);
                        data.put("device_pairing_time", pairingTime);
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                        // Pairing end also starts the content-scanning timer that event 6 or 23
                        // later stops.
                        if (contentScanningStartTime <= 0) {
                            contentScanningStartTime = System.currentTimeMillis();
                        }
                        log.debug(logTag, "contentScanningStartTime " + String.valueOf(contentScanningStartTime));
                        break;
                    }
                    case 8: {
                        // Events 8 and 17 record nothing at all unless OTG mode is on.
                        if (otgMode) {
                            log.debug(logTag, "Recording OTG Event 301 ");
                            data.put("status", "301");
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_OTG_DETAILS, data, null);
                        }
                        break;
                    }
                    case 17: {
                        if (otgMode) {
                            log.debug(logTag, "Recording OTG Event 303 ");
                            data.put("status", "303");
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_OTG_DETAILS, data, null);
                        }
                        break;
                    }
                    case 32: {
                        // transferStartTime is set by launcher event 2, so the status sent here
                        // depends on whether that event has already arrived: 305 after it, 304
                        // before.
                        if (transferStartTime > 0) {
                            log.debug(logTag, "Recording OTG Event 305");
                            data.put("status", "305");
                        } else {
                            log.debug(logTag, "Recording OTG Event 304");
                            data.put("status", "304");
                        }
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_OTG_DETAILS, data, null);
                        break;
                    }
                    case 22: {
                        // Event 22 only refreshes the category map and records nothing itself.
                        updateCategoryStatus(bundle);
                        break;
                    }
                    case 23: {
                        // Unlike event 6, scanning time is recorded here only when the end was not
                        // already set, so a later event 23 does not send it again.
                        if (contentScanningEndTime <= 0) {
                            contentScanningEndTime = System.currentTimeMillis();
                            long scanningTime = (contentScanningEndTime - contentScanningStartTime)/1000;
                            log.debug(logTag, "contentScanningEndTime " + String.valueOf(contentScanningEndTime)+" Total Scanning Time="+scanningTime);
                            data.put("content_scanning_time",scanningTime);
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                            // Now we are waiting for user to select the category
                            if(selectionStartTime <= 0) {
                                selectionStartTime = System.currentTimeMillis();
                            }
                            log.debug(logTag, "selectionStartTime " + String.valueOf(selectionStartTime));
                        }
                        // Record the total payload first, then the selected items and bytes
                        long selectedBytes = bundle.getLong("MCT_EVENT_DATA_TOTAL_BYTES");
                        // First positive report: a bundle without MCT_EVENT_DATA_TOTAL_BYTES gives
                        // 0, leaves totalPayload at 0 and records total_payload 0, so the next
                        // event 23 takes this branch again.
                        if (totalPayload <= 0) {
                            totalPayload = selectedBytes;
                            log.debug(logTag, "Recording total_payload "+ totalPayload);
                            data.put("total_payload", totalPayload);
                        } else {
                            // After the total is known, each event 23 is treated as a selection
                            // report; selected_payload and selected_bytes carry the same value.
                            int selectedItems = bundle.getInt("MCT_EVENT_DATA_TOTAL_FILES");
                            data.put("selected_payload", selectedBytes);
                            String eta = bundle.getString("MCT_EVENT_ETA");
                            // Calculate the initial transfer ETA 
                            long initialTransferETA = 0;
                            // Only an "H:M:S" string with at least three parts is converted, e.g.
                            // "01:02:03" gives 3600 + 120 + 3 = 3723 seconds; "02:03" has two
                            // parts and leaves the estimate at 0.
                            String etaTime[] = eta.split(":");
                            if(etaTime.length > 2) {
                                int hour = (Integer.parseInt(etaTime[0]))*60*60;
                                int mins = (Integer.parseInt(etaTime[1]))*60 ;
                                int secs = (Integer.parseInt(etaTime[2]));
                                initialTransferETA = hour + mins + secs; 
                            }
                            log.debug(logTag, "Recording initial_transfer_estimate "+ initialTransferETA);
                            data.put("initial_transfer_estimate", initialTransferETA);
                            
                            log.debug(logTag, "Recording selected_bytes "+ selectedBytes);
                            data.put("selected_bytes", selectedBytes);
                            
                            log.debug(logTag, "Recording selected_items "+ selectedItems);
                            data.put("selected_items", selectedItems);
                        }
                        // Sent in both branches, so each event 23 produces exactly one
                        // functional-duration record here, plus the scanning-time record when the
                        // first branch above ran.
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                        break;

                    }
                    case 28: {
                        log.debug(logTag, "Recording "+DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS+" link_type");
                        // Event 28 reports the local link type from the OTG flag, while event 29
                        // always reports "cloud".
                        if (otgMode) {
                            data.put("link_type", "otg");
                        } else {
                            data.put("link_type", "qr");
                        }
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS, data, null);
                        break;
                    }
                    case 29: {
                        log.debug(logTag, "Recording "+DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS+" link_type");
                        data.put("link_type","cloud");
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS, data, null);
                        break;
                    }
                    case 11: {
                        // get the current file details details
                        updateCategoryStatus(bundle);
                        break;
                    }
                    case 12:
                    case 13:
                    case 14: {
                        // The final report runs once: only when the bundle has no
                        // MCT_EVENT_DATA_CATEGORIES string and transferEndTime is still 0; every
                        // later 12, 13 or 14 event takes the progress branch instead.
                        if (bundle.getString("MCT_EVENT_DATA_CATEGORIES") == null && transferEndTime <= 0) {
                            log.debug(logTag, "Recording transfer_end");
                            data.put("transfer_end", Utils.formatDate(new Date()));
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_APPLICATION_DETAILS, data, null);
                            // Setting the end here is what keeps the block above from running
                            // twice.
                            transferEndTime = System.currentTimeMillis();
                            // If launcher event 2 never arrived, transferStartTime is 0 and this
                            // is the epoch time in seconds rather than a duration.
                            long transferTime = (transferEndTime - transferStartTime)/1000 ;
                            log.debug(logTag, "Recording total_transfer_time:"+transferTime);
                            data.put("total_transfer_time", transferTime);
                            // Event 12 maps to "success", 13 to "cancel" and 14 to "failure", and
                            // only failure with OTG on adds the status 302 record.
                            String status = "success";
                            if (eventId == 13) {
                                status = "cancel";
                            } else if (eventId == 14) {
                                status = "failure";
                                if (otgMode) {
                                    log.debug(logTag, "Recording OTG Event 302 ");
                                    data.put("status", "302");
                                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_OTG_DETAILS, data, null);
                                }
                            }
                            // The data object already holds transfer_end, total_transfer_time and,
                            // for OTG failures, status, so the functional-duration record carries
                            // all of them next to transfer_status.
                            data.put("transfer_status",status);
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                            // Now record the content details
                            recordContentDetails(context);
                        } else {
                            // Record Payload details here
                            Long transferedBytes =  bundle.getLong("MCT_EVENT_DATA_COMPLETED_BYTES");
                            log.debug(logTag, "Recording transferred_payload:"+transferedBytes);
                            // Progress branch: completed bytes so far, defaulting to 0 when the
                            // key is missing.
                            data.put("transferred_payload", transferedBytes);
                            DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                            
                        } 
                        // get the current file details to update other details
                        updateCategoryStatus(bundle);
                        // The category map is updated after the final branch has already sent its
                        // content array, so counts from this last bundle do not appear in that
                        // array.
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (action.contentEquals("com.minonia.mct.android.ui.launcher_dc_event")){
                // Launcher branch: LAUNCHER_DC_EVENT_ID 1 uploads, 2 marks the end of selection
                // and start of transfer, 3 stores an error code.
                switch (bundle.getInt("LAUNCHER_DC_EVENT_ID")){
                    case 1: {
                        // uploadToQa is static and set through command 9 with UPLOAD_SERVER_EVENT,
                        // so one choice applies to every instance of this receiver.
                        if (uploadToQa) {
                            /*
                             * Upload the records to the QA server
                             */
                            data.put("UPLOAD_SERVER", 2);
                        } else  {
                            // upload to the default server
                            data = null;
                        }
                        log.debug(logTag, "Calling DC_UPLOAD Upload To QA:"+uploadToQa);
                        // For the default server the data argument is null, so only the QA case
                        // passes a payload, with UPLOAD_SERVER 2.
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_UPLOAD, data, null);
                        // The completion broadcast goes out right after the upload request is
                        // issued, on both the QA and default paths.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.minonia.mct.android.ui.upload_dc_records_completed"));
                        break;
                    }
                    case 2:{
                        // Both timestamps in this case are set only once, so a repeated event 2
                        // reports the same selection time and does not restart the transfer timer.
                        if(selectionEndTime <= 0) {
                            selectionEndTime = System.currentTimeMillis();
                           
                        }
                        // Example: selection started at 20000 and ended at 50999 gives 30999 /
                        // 1000 = 30 seconds; if events 6 and 23 never set the start, the start is
                        // 0.
                        long selectionTime = (selectionEndTime - selectionStartTime)/1000 ;
                        log.debug(logTag, "selectionEndTime " + String.valueOf(selectionEndTime)+" Total Selection Time="+selectionTime);
                        if(transferStartTime <= 0) {
                            transferStartTime = System.currentTimeMillis();
                        }
                        log.debug(logTag, "transferStartTime " + String.valueOf(transferStartTime));
                        /*
                         * Hold the value of selection time
                         */
                        log.debug(logTag, "Recording content_selection_time",":",Long.valueOf(selectionTime));
                        data.put("content_selection_time", selectionTime);
                        /*
                         * transfer_start
                         */
                        log.debug(logTag, "Recording transfer_start");
                        // transfer_start is a formatted date for the record, while
                        // transferStartTime above keeps the millisecond value used for later
                        // durations.
                        data.put("transfer_start", Utils.formatDate(new Date()));
                        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                        break;
                    }
                    case 3:{
                        int errorCode = 0;
                        // Zero is both the default and the "no error" value, so only positive
                        // codes reach setDataCollectionValue.
                        errorCode = bundle.getInt("LAUNCHER_DC_ERROR_CODE", 0);
                        if (errorCode > 0) {
                            log.debug(logTag, "Recording Error:"+errorCode);
                            DataCollectionUtils.getInstance().setDataCollectionValue(errorCode);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (action.contentEquals("com.minonia.mct.transferCommand")) {
                int commandId = bundle.getInt("COMMAND_ID");
                // Transfer-command branch: command 9 carries a JSON record description, 5 records
                // a cancel, and 1 with CATEGORY_SELECTION records the timeline and selected
                // categories.
                if (commandId == 9) {
                    String dcData = bundle.getString("DC_RECORD_DETAILS");
                    // Null or empty DC_RECORD_DETAILS is ignored without logging.
                    if (dcData != null && dcData.length() > 0) {
                        try {
                            // Malformed JSON here is caught by the inner handler, so it only logs
                            // and does not reach the outer catch.
                            JSONObject dcDetails = new JSONObject(dcData);
                            String recordType = "";
                            if (dcDetails.has("DC_RECORD_TYPE")) {
                                recordType = dcDetails.getString("DC_RECORD_TYPE");
                            }
                            
                            // recordType stays empty when DC_RECORD_TYPE is missing, which matches
                            // none of the three types and records nothing.
                            if (recordType.contentEquals("PAGE_EVENT")) {
                                /*
                                 * Record Page related events
                                 */
                                String pageId ="";
                                int pageEvent = 0;
                                if (dcDetails.has("DC_PAGE_ID")) {
                                    pageId = dcDetails.getString("DC_PAGE_ID");
                                }
                                // A page event needs a non-empty DC_PAGE_ID; without one the event
                                // is dropped.
                                if (pageId.length() > 0) {
                                    if (dcDetails.has("DC_PAGE_EVENT")) {
                                        pageEvent = dcDetails.getInt("DC_PAGE_EVENT");
                                    }
                                    // Only 1 (enter) and 2 (left) are recorded; a missing
                                    // DC_PAGE_EVENT leaves 0 and any other value is ignored.
                                    if (pageEvent == 1) {
                                        DataCollectionUtils.getInstance().recordPageEvent(DataCollectionEvents.DCEvents.DC_PAGE_ENTER,pageId);
                                    } else if (pageEvent == 2) {
                                        DataCollectionUtils.getInstance().recordPageEvent(DataCollectionEvents.DCEvents.DC_PAGE_LEFT,pageId);
                                    }
                                }
                            } else if (recordType.contentEquals("SESSION_ID_EVENT")) {
                                // Record the session Id
                                if (dcDetails.has("SESSION_ID")) {
                                    // The external session id is stored as a key/value pair in an
                                    // additional-details record.
                                    String id = dcDetails.getString("SESSION_ID");
                                    log.debug(logTag,"External Session Id:"+id);
                                    data.put("key","External_Session");
                                    data.put("value",id);
                                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_ADDITIONAL_DETAILS, data, null);
                                }
                                
                            } else if (recordType.contentEquals("UPLOAD_SERVER_EVENT")) {
                                if (dcDetails.has("UPLOAD_SERVER")) {
                                    int server = 0;
                                    // Only 1 and 2 change the flag; any other value leaves the
                                    // previous setting, which is still logged below.
                                    server = dcDetails.getInt("UPLOAD_SERVER");
                                    /*
                                     * Set the uploadToQA value  
                                     */
                                    if (server == 1) {
                                        uploadToQa = false ;
                                    } else if (server == 2) {
                                        uploadToQa = true;
                                    }
                                    
                                    log.debug(logTag,"Set Upload to Qa:"+uploadToQa);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            log.error(logTag, "Exception in DCEventListener::onReceive");
                        }
                    }
                } else if (commandId == 5) {
                    log.debug(logTag, "Recording transfer_status cancel");
                    // Command 5 sends only transfer_status "cancel"; it does not set
                    // transferEndTime, so a later status event 12, 13 or 14 can still send the
                    // final report.
                    data.put("transfer_status", "cancel");
                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, data, null);
                } else if (commandId == 1 && intent.getStringExtra("CATEGORY_SELECTION") != null) {
                    /*
                     * Get the selection timelime_days
                     */
                    int timeLineDays = -1;
                    // Formats handled: "all.sync" or "all.sync:all" (all categories, no timeline),
                    // any other string containing "all.sync" (all categories with a timeline after
                    // the last colon), or a ";"-separated list of "name:timespan" entries.
                    String categorySelection = intent.getStringExtra("CATEGORY_SELECTION");
                    log.debug(logTag, "Recording selected_items " + categorySelection);
                    boolean selectedAllCats = false;
                    // Both exact forms leave timeLineDays at -1 while still selecting all
                    // categories.
                    if (categorySelection.contentEquals("all.sync:all") || categorySelection.contentEquals("all.sync")) {
                        selectedAllCats = true;
                    }  else if (categorySelection.contains("all.sync")) {
                        selectedAllCats = true;
                        int nIndex = categorySelection.lastIndexOf(":");
                        // Example: "all.sync:1yr" has its last colon at index 8, so "1yr" gives
                        // 365 days; a colon at index 0 or 1, or none, leaves -1.
                        if (nIndex > 1) {
                            String timespan = categorySelection.substring(nIndex+1);
                            timeLineDays = timespanToDays(timespan);
                        }
                    }else {
                        /*
                         * Need to parse the categorySelect and find the timeline
                         */
                        String categories[] = categorySelection.split(";");
                        // The local array named categories hides the field in this branch;
                        // setSelectedCategory below still works on the field.
                        String timespan = null;
                        for (int nIndex =0 ; nIndex < categories.length;nIndex++) {
                            String category = categories[nIndex];
                            int nIndex1 = category.lastIndexOf(":");
                            // An entry needs its last colon after index 1, so "a:3mo" (colon at 1)
                            // or an entry with no colon is logged as invalid and skipped.
                            if (nIndex1 > 1) {
                                /*
                                 * Get the time span from the first category
                                 */
                                if (timespan == null) {
                                    // Only the first valid entry sets the timeline, e.g.
                                    // "photos:3mo;music:1yr" gives 90 days and ignores "1yr"; both
                                    // names are still marked selected.
                                    String timespan1 = category.substring(nIndex1+1);
                                    timespan = timespan1;
                                    timeLineDays = timespanToDays(timespan);
                                }
                                /*
                                 * Find the category
                                 */
                                 String categoryName = category.substring(0,nIndex1);
                                 // The name is everything before the last colon, and it only
                                 // counts if updateCategoryStatus has already stored that
                                 // category.
                                 setSelectedCategory(categoryName);
                            }  else {
                                log.debug(logTag, "Invalid Category:"+category);
                            }
                        }
                    }
                    log.debug(logTag, "Recording Time_line_days:"+timeLineDays);
                    // Recorded in every case of command 1, including -1 when no timespan was found
                    // or it was not recognised.
                    data.put("time_line_days", timeLineDays);
                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_APPLICATION_DETAILS, data, null);
                    // All categories are marked only after the timeline record is sent, and only
                    // those already in the map are affected.
                    if (selectedAllCats) {
                        // set all categories as Selected details
                        selectAllCategories();
                    }
                }
            }  
        } catch (JSONException e) {
            // Any JSONException in the cases above ends processing of this broadcast, so records
            // later in the same case are not sent.
            e.printStackTrace();
            log.error(logTag, "Exception in onReceive");
        } 
    }
    
    /*
     * Get the selected timeline
     */
    private int timespanToDays(String timespan) {
        // Maps a timespan to days by substring match: "3mo" and "6mo" both give 90, "1yr" gives
        // 365, and anything else logs an error and returns -1.
        int days = -1;
        if (timespan.contains("3mo") || timespan.contains("6mo")) {
            days = 90;
        } else if (timespan.contains("1yr")) {
            days = 365;
        } else {
            log.error(logTag, "Invalid timespan "+timespan);
        }
        return days;
    }
    /**
     * Copies available counts to selected counts for every category stored so far; with an empty
     * map it does nothing.
     */
    private void selectAllCategories() {
        Iterator<?> keys = categories.keys();
        while( keys.hasNext() ) {
            String key = (String)keys.next();
            setSelectedCategory(key);
        }
    }
    
    /**
     * A name not in the map is ignored; a stored entry without available_items or available_bytes
     * throws, which is caught and logged, and leaves the entry unchanged.
     */
    private void setSelectedCategory(String category) {
        JSONObject catDetails = null;
        try {
            if (categories.has(category)) {
                catDetails = categories.getJSONObject(category);
            }
            if (catDetails != null) {
                int items = 0;
                Long totalBytes = 0L;
                // Entries created by updateCategoryStatus with a zero byte total are empty
                // objects, so they fail here and are not marked selected.
                items = catDetails.getInt("available_items");
                totalBytes = catDetails.getLong("available_bytes");
                /* Set the available items and bytes as selected items and bytes */
                catDetails.put("selected_items", items);
                catDetails.put("selected_bytes", totalBytes);
                // The entry is changed in place, so this put stores the same object again under
                // its name.
                categories.put(category, catDetails);
                log.debug(logTag,"Selected Category "+category+" Selected Bytes:"+totalBytes+" Selected Items:"+items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            log.debug(logTag,"Exception in setSelectedCategory");
        }
    }
    
    /**
     * Merges one bundle's per-category counts into the categories field, keyed by
     * MCT_EVENT_CURRENT_CATEGORY, and returns true only when counts were written.
     */
    private boolean updateCategoryStatus(Bundle bundle) {
        String category = bundle.getString("MCT_EVENT_CURRENT_CATEGORY");
        // Bundle.getLong and getInt return 0 for missing keys, so a bundle without category totals
        // reads as zero bytes.
        Long totalBytes = bundle.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
        Long transferedBytes = bundle.getLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY");
        int totalFiles = bundle.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
        int transferedFiles = bundle.getInt("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY");
        int errorFiles = bundle.getInt("MCT_EVENT_DATA_ERROR_FILES_CATEGORY");
        boolean dataUpdated = false;
        /* Ignore updates without a category name */
        if ( (category != null ) && (category.length() > 0) ) {
            try {
                JSONObject catDetails = null;
                // Earlier fields of an existing entry, such as selected_items and selected_bytes
                // from setSelectedCategory, are kept because the same object is updated.
                if (categories.has( category)) {
                    catDetails = categories.getJSONObject(category);
                } else {
                    catDetails = new JSONObject();
                }
                // Counts are written only for a positive byte total; otherwise the entry is still
                // stored, possibly as an empty object.
                if (totalBytes > 0) {
                    catDetails.put("name", category);
                    catDetails.put("available_items", totalFiles);
                    catDetails.put("available_bytes", totalBytes);
                    catDetails.put("transferred_bytes", transferedBytes);
                    catDetails.put("transferred_items", transferedFiles);
                    catDetails.put("failed_items",errorFiles);
                    if (catDetails.has("selected_bytes")) {
                        Long selectedBytes = catDetails.getLong("selected_bytes");
                        // failed_bytes is only computed once the category has been selected, e.g.
                        // 1000 selected and 800 transferred gives 200.
                        Long failedBytes = selectedBytes - transferedBytes;
                        catDetails.put("failed_bytes",failedBytes);
                    } 
                    dataUpdated = true;
                } 
                // Stores the entry even when nothing was written, so a new name can appear as an
                // empty object.
                categories.put(category, catDetails);
            } catch (JSONException e) {
                e.printStackTrace();
                log.error(logTag, e.getMessage());
                log.error(logTag, "Exception in getCurrentCatStatus"+bundle);
            }
        } else {
           log.debug(logTag,"getCurrentCatStatus - null category ignore");
        }
        return dataUpdated;
    }
    
   /*
    * Record Content details 
    */

    private void recordContentDetails(Context context) {
        // Collects every category object in the map's key order into one array; an empty map gives
        // an empty array.
        JSONArray catArray = new JSONArray();
        Iterator<?> keys = categories.keys();
        String key ="";
        while( keys.hasNext() ){
            key = (String)keys.next();
            try {
                // A key whose lookup throws is skipped and the rest are still added.
                catArray.put(categories.get(key));
           } catch (JSONException e) {
               // ignore and continue
           }
        }
        log.debug(logTag, "Recording "+DataCollectionEvents.DCEvents.DC_CONTENT_DETAILS +":"+catArray.toString());
        // Content details go as the array argument with null data, unlike the other records, which
        // pass a JSONObject.
        DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents.DC_CONTENT_DETAILS, null, catArray);
    }
}
