/*
 * Keeps one process-wide DataCollection for the launcher and fills it from events. recordEvent
 * sends each event type to its section, reading the given JSON or, for device, networking and
 * account, querying the phone when no data is given. Page visits and error codes go to their own
 * sections through recordPageEvent and setDataCollectionValue. The public entry points are
 * synchronized on the single instance, so calls from different threads don't interleave inside the
 * shared collection. A DC_UPLOAD event sends the collection as it stands at that moment.
 */
package com.minonia.mct.android.ui.launcher.dc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.minonia.dc.DCHelper;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.util.LogImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The headless launcher's data collection, one for the process: records the launcher's events
 * into this phone's collection, keeps the source's collection as its remote one, and uploads both.
 */
public class DataCollectionUtils {

    /**
     * Created by the first getInstance call and kept for the life of the process; nothing resets
     * it, so the collection keeps growing over the whole session.
     */
    private static DataCollectionUtils instance;

    private final DataCollection dataCollection = new DataCollection();
    private final LogImpl log = new LogImpl();

    /**
     * Synchronized so two threads calling at once can't build two instances; logging is switched
     * on only once, when the instance is created.
     */
    public static synchronized DataCollectionUtils getInstance() {
        if (instance == null) {
            instance = new DataCollectionUtils();
            instance.log.setEnabled(true);
        }
        return instance;
    }

    /**
     * Puts the event's data into its table. Device, networking and account events without data
     * take the values from the phone. DC_UPLOAD uploads the collection, under the QA client id
     * when the data holds UPLOAD_SERVER 2. A record that can't be read is logged and left out.
     */
    public synchronized void recordEvent(Context context, DataCollectionEvents.DCEvents event, JSONObject data, JSONArray details) {
        // Only JSONException is caught. For example, DC_ADDITIONAL_DETAILS data without a "value"
        // key throws in getString; the error is logged and the other sections stay as they were.
        try {
            record(context, event, data, details);
        } catch (JSONException e) {
            log.error("DataCollectionUtils", "Cannot record %s", e, event);
        }
    }

    private void record(Context context, DataCollectionEvents.DCEvents event, JSONObject data, JSONArray details) throws JSONException {
        switch (event) {
            case DC_APPLICATION_DETAILS:
                dataCollection.getApplication().read(data);
                break;
            case DC_DEVICE_DETAILS:
                // With null data the section is filled from android.os.Build; otherwise the given
                // JSON is read into it instead.
                if (data == null) {
                    dataCollection.getDevice().put("os", "Android");
                    dataCollection.getDevice().put("os_version", Build.VERSION.RELEASE);
                    dataCollection.getDevice().put("manufacturer", Build.MANUFACTURER);
                    dataCollection.getDevice().put("model", Build.MODEL);
                } else {
                    dataCollection.getDevice().read(data);
                }
                break;
            case DC_NETWORKING_DETAIIS:
                if (data == null) {
                    WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    // getSSID returns a UTF-8 network name wrapped in double quotes, so "Home" is
                    // stored as Home.
                    dataCollection.getNetworking().put("ssid", wifiInfo.getSSID().replace("\"", ""));
                    dataCollection.getNetworking().put("link_speed", wifiInfo.getLinkSpeed());
                    dataCollection.getNetworking().put("channel_width", wifiInfo.getRssi());
                } else {
                    dataCollection.getNetworking().read(data);
                }
                break;
            case DC_ACCOUNT_DETAILS:
                if (data == null) {
                    // The number is whatever TelephonyManager.getLine1Number returns, which can be
                    // null when the phone doesn't know it.
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    dataCollection.getAccount().put("mdn", telephonyManager.getLine1Number());
                } else {
                    dataCollection.getAccount().read(data);
                }
                break;
            case DC_FUNCTIONAL_DURATION_DETAILS:
                dataCollection.getFunctionalDuration().read(data);
                break;
            case DC_OTG_DETAILS:
                dataCollection.getOtg().read(data);
                break;
            case DC_ADDITIONAL_DETAILS:
                dataCollection.getNpValues().putAdditionalValue(data.getString("key"), data.getString("value"));
                break;
            case DC_CONTENT_DETAILS:
                // Each record holds every category seen so far, so it replaces the earlier one.
                List<Content> contents = dataCollection.getContents().getContentList();
                contents.clear();
                for (int i = 0; i < details.length(); i++) {
                    Content content = new Content();
                    content.read(details.getJSONObject(i));
                    contents.add(content);
                }
                break;
            case DC_SOURCE_DEVICE_DETAILS:
                // The source phone's collection replaces any earlier remote one, so only the last
                // DC_SOURCE_DEVICE_DETAILS counts.
                dataCollection.setRemoteCollection(new DataCollection(data));
                break;
            case DC_UPLOAD:
                // optInt gives 0 for a missing key, so only an explicit UPLOAD_SERVER of 2 picks
                // the QA client id. Null data, or {"UPLOAD_SERVER":1}, uploads under MCT.
                upload(context, data != null && data.optInt("UPLOAD_SERVER") == 2);
                break;
            // Other events, page events included, are ignored here; pages are recorded only
            // through recordPageEvent.
            default:
                break;
        }
    }

    /** DC_PAGE_ENTER starts a visit of the page, DC_PAGE_LEFT ends it. */
    public synchronized void recordPageEvent(DataCollectionEvents.DCEvents event, String pageId) {
        if (event == DataCollectionEvents.DCEvents.DC_PAGE_ENTER) {
            dataCollection.getPages().pageShown(pageId);
        } else if (event == DataCollectionEvents.DCEvents.DC_PAGE_LEFT) {
            dataCollection.getPages().pageHidden(pageId);
        }
    }

    /** Records an error code. */
    public synchronized void setDataCollectionValue(int errorCode) {
        dataCollection.getErrors().addError(errorCode);
    }

    private void upload(Context context, boolean toQa) {
        // Stays empty when the package can't be found; the upload still goes ahead with an empty
        // version.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("DataCollectionUtils", "Cannot retrieve version", e);
        }
        // The client id is MCT_QA or MCT according to toQa. Each upload wraps the same
        // dataCollection in a new MergedCollection.
        new DCHelper(context, log, toQa ? "MCT_QA" : "MCT", new MergedCollection(dataCollection), "MCT", "launcher", version).upload();
    }
}
