/*
 * Edit text that reports back-key releases to one registered listener before the input method
 * handles them; setting a new listener replaces the old one.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

class BackAwareEditText extends AppCompatEditText {

    private BackAwareEditText$BackPressedListener listener;

    public BackAwareEditText(Context context) {
        super(context);
    }

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only ACTION_UP of KEYCODE_BACK notifies, so each press fires once. With no listener the
     * event passes through unchanged. In both cases the event then goes to dispatchKeyEvent, and
     * its result is returned.
     */
    @Override
    public boolean onKeyPreIme(final int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && listener != null) {
            listener.onBackPressed();
        }

        return super.dispatchKeyEvent(event);
    }

    public final void setBackPressedListener(final BackAwareEditText$BackPressedListener listener) {
        this.listener = listener;
    }
}
