/*
 * Keeps additional name-value pairs, such as app type, operators and time zone, in insertion
 * order. Each uploads as one MCTAdditional row built by getValues. The methods that touch the map
 * lock this instance, and DataCollection.toJson takes the same lock while copying the map
 * directly.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Additional name-value pairs (flags, app type, operators, time zone): table MCTAdditional. */
public class NPValues {

    public static final DcColumnInfo[] COLUMNS = {
            new DcColumnInfo("name", "string"),
            new DcColumnInfo("value", "string")
    };

    /**
     * Package-private so that DataCollection can serialize it, which it does only while holding
     * this object's lock.
     */
    final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * A repeated name replaces its value but keeps its first position in the LinkedHashMap, so the
     * row order stays stable.
     */
    public synchronized void putAdditionalValue(String name, String value) {
        values.put(name, value);
    }

    /** The value, or null when it was never put. */
    public synchronized String getValue(String name) {
        return values.get(name);
    }

    public void setTimeZone(String timeZone) {
        putAdditionalValue("time_zone", timeZone);
    }

    /**
     * All three app_type setters write one key, so only the last call counts.
     */
    public void setPreloadedApp() {
        putAdditionalValue("app_type", "preloaded");
    }

    public void setStoreApp() {
        putAdditionalValue("app_type", "store");
    }

    public void setDefaultApp() {
        putAdditionalValue("app_type", "default");
    }

    public void setNetworkOperator(String networkOperator) {
        putAdditionalValue("network_operator", networkOperator);
    }

    public void setSimOperator(String simOperator) {
        putAdditionalValue("sim_operator", simOperator);
    }

    public void setCarrierName(String carrierName) {
        putAdditionalValue("carrier_name", carrierName);
    }

    /**
     * Builds a fresh NPValue per entry under the lock, so later changes to the map do not alter
     * the returned list. An empty map gives an empty list.
     */
    public synchronized List<NPValue> getValues() {
        List<NPValue> list = new ArrayList<NPValue>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            list.add(new NPValue(entry.getKey(), entry.getValue()));
        }
        return list;
    }
}
