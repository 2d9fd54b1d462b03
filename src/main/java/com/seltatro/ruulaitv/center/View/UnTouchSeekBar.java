/*
 * A SeekBar used only to show progress: onTouchEvent returns false, so touches never move it. The
 * three-argument constructor, which the others delegate to, makes it unfocusable.
 */
package com.seltatro.ruulaitv.center.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class UnTouchSeekBar extends SeekBar{
    public UnTouchSeekBar(Context context) {
        this(context, null);
    }

    public UnTouchSeekBar(Context context, AttributeSet attrs) {
        // Passes the platform seekBarStyle attribute as the default style, so it looks like a
        // plain SeekBar.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public UnTouchSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Focus is turned off here, where the other two constructors lead.
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
