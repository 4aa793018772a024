package com.minonia.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pages the user swipes through (the landing screens' tutorial); the pages come from its adapter.
 */
public class SwiperControl extends ViewPager {

    public SwiperControl(Context context) {
        super(context);
    }

    public SwiperControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
