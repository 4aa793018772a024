package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * The about page: the legal notice's text page with the about text.
 */
public class MctAboutActivity extends MctLegalNotice {

    @Override
    protected final int getTitleRes() {
        return R.string.mct_about_title;
    }

    @Override
    protected final int getUrlRes() {
        return R.string.mct_about_url;
    }
}
