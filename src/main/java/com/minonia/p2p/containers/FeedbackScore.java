package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Map;

/** The source's feedback values (such as "score") and whether the app has ever crashed. */
public class FeedbackScore {

    private final Map<String, String> values = new HashMap<String, String>();
    private boolean appCrashedAtLeastOnce;

    public String getValue(String key) {
        return values.get(key);
    }

    public boolean hasAppCrashedAtLeastOnce() {
        return appCrashedAtLeastOnce;
    }
}
