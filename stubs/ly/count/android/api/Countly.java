package ly.count.android.api;

import android.content.Context;

/**
 * Stand-in for the Countly analytics SDK (an outside service): takes the app's calls and sends
 * nothing.
 */
public class Countly {

    private static final Countly instance = new Countly();

    public static Countly sharedInstance() {
        return instance;
    }

    /** Turns the session-update requests off or on (named so in the SDK build the app used). */
    public void a(boolean disableUpdateSessionRequests) {
    }

    public void init(Context context, String appKey) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void recordEvent(String key, int count) {
    }
}
