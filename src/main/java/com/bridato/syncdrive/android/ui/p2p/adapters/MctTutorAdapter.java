package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tutorial's pages for a SwiperControl: one text per page. With looping on, swiping past the
 * last page comes back to the first.
 */
public class MctTutorAdapter extends PagerAdapter {

    /** Pages offered when looping: enough to swipe on as long as anyone will. */
    static final int LOOPED_PAGES = 1000;

    private final Context context;
    private final CharSequence[] pages;
    private boolean loopEnabled = true;

    public MctTutorAdapter(Context context, CharSequence[] pages) {
        this.context = context;
        this.pages = pages;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return loopEnabled && pages.length > 0 ? LOOPED_PAGES : pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setText(pages[position % pages.length]);
        page.setGravity(Gravity.CENTER);
        page.setTextSize(20);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }
}
