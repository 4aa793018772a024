package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * The terms of service page: the legal notice's text page with the terms of service text.
 */
public class MctTermsOfService extends MctLegalNotice {

    @Override
    protected final int getTitleRes() {
        return R.string.mct_terms_title;
    }

    @Override
    protected final int getUrlRes() {
        return R.string.mct_terms_url;
    }
}
