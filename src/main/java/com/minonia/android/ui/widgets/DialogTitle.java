/*
 * TextView for the title of dialog-like screens; setTitle shows a string resource's text, as
 * setText(int) does.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title line of the app's dialog-like screens.
 */
public class DialogTitle extends TextView {

    public DialogTitle(Context context) {
        super(context);
    }

    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setTitle(int resId) {
        setText(resId);
    }
}
