package com.minonia.mct.sdk.net.wifi;

import android.content.Context;

import com.minonia.mct.sdk.R;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Wi-Fi routers the app knows by SSID (res arrays mct_whitelisted_routers and
 * mct_blacklisted_routers): white-listed ones are fit for a transfer and joined on their own,
 * black-listed ones are not fit for it.
 */
@Singleton
public class RoutersList {

    private final List<String> whitelist;
    private final List<String> blacklist;

    @Inject
    public RoutersList(Context context) {
        whitelist = Arrays.asList(context.getResources().getStringArray(R.array.mct_whitelisted_routers));
        blacklist = Arrays.asList(context.getResources().getStringArray(R.array.mct_blacklisted_routers));
    }

    public boolean isEmpty() {
        return whitelist.isEmpty() && blacklist.isEmpty();
    }

    public boolean isWhitelisted(String ssid) {
        return whitelist.contains(ssid);
    }

    public boolean inBlacklist(String ssid) {
        return blacklist.contains(ssid);
    }
}
