package com.seltatro.ruulaitv.center.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that shows progress only: it consumes no touches.
 */
public class UnTouchSeekBar extends SeekBar{
    public UnTouchSeekBar(Context context) {
        super(context);
    }

    public UnTouchSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnTouchSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Focus is turned off only in the three-argument constructor; the other two leave the
        // default focusability.
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
