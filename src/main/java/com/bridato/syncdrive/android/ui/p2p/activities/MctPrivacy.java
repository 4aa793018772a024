package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * The privacy policy page: the legal notice's text page with the privacy policy text.
 */
public class MctPrivacy extends MctLegalNotice {

    @Override
    protected final int getTitleRes() {
        return R.string.mct_privacy_title;
    }

    @Override
    protected final int getUrlRes() {
        return R.string.mct_privacy_url;
    }
}
