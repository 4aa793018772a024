package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

/**
 * Shows the legal notice page, loaded from a URL string resource, in a WebView. The about, terms
 * and privacy pages are this screen with their own title and address.
 */
public class MctLegalNotice extends ContentTransferBaseActivity {
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.E);
        setActionBarTitleRes(getTitleRes());
        ((Button) findViewById(R.id.d)).setOnClickListener(new MctLegalNotice$1(this));
        this.webView = (WebView) findViewById(R.id.bu);
        // The page needs JavaScript; the lint annotation above covers this.
        this.webView.getSettings().setJavaScriptEnabled(true);
        String url = getString(getUrlRes());
        // The client is given the same URL that is loaded next.
        this.webView.setWebViewClient(new MctLegalNotice$2(this, url));
        this.webView.loadUrl(url);
    }

    /** The page's title; the legal notice's here, another page's in a subclass. */
    protected int getTitleRes() {
        return R.string.dt;
    }

    /** The address of the page's text. */
    protected int getUrlRes() {
        return R.string.bW;
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_TermsAndConditions";
    }
}
