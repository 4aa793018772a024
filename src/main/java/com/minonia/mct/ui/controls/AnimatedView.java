package com.minonia.mct.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The transfer screens' busy wheel: its picture turns round while a transfer runs, and stands
 * still while it waits.
 */
public class AnimatedView extends ImageView {

    private int duration = 1000;

    public AnimatedView(Context context) {
        super(context);
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the picture once every duration (ms), until paused. */
    public final void startAnimation(int duration) {
        this.duration = duration;
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(duration);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        startAnimation(rotation);
    }

    /** Turns the picture again after a pause; does nothing while it turns. */
    public final void resumeAnimation() {
        if (getAnimation() == null) {
            startAnimation(duration);
        }
    }

    public final void pauseAnimation() {
        clearAnimation();
    }
}
