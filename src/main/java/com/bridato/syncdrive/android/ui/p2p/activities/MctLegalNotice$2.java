package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the page's own address in the text page's WebView; a link to another address opens
 * outside the app.
 */
class MctLegalNotice$2 extends WebViewClient {

    final MctLegalNotice activity;

    final String url;

    MctLegalNotice$2(MctLegalNotice activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String link) {
        if (url.equals(link)) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return true;
    }
}
