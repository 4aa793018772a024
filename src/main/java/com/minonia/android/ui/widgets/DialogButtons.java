package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The button row of the app's dialog-like screens. The layout gives it two buttons, the positive
 * one first, each with the id its screen checks in onClick; a button is shown once it is set.
 */
public class DialogButtons extends LinearLayout {

    public DialogButtons(Context context) {
        super(context);
    }

    public DialogButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setPositiveButton(String text, View.OnClickListener listener) {
        setButton((Button) getChildAt(0), text, listener);
    }

    public final void setNegativeButton(String text, View.OnClickListener listener) {
        setButton((Button) getChildAt(1), text, listener);
    }

    private static void setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
