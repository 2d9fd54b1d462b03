/*
 * Indeterminate progress bar that slides one child view back and forth across the group's width. A
 * handler on the constructing thread's looper drives the motion. Each tick moves the child by step
 * pixels, flips direction past either edge, lays the child out again and reschedules itself 100 ms
 * later. The loop starts when the view is attached and stops on detach by removing pending
 * messages.
 */
package com.seltatro.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class SlidingProgress extends ViewGroup {

    private static final String TAG = SlidingProgress.class.getSimpleName();

    View cube;
    int cubeWidth;

    Rect rect;
    int offset;

    /**
     * Pixels moved per tick; its sign gives the direction, and it is flipped between 5 and -5 at
     * the edges.
     */
    int step = 5;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && rect != null) {
                offset += step;
                // The bounds come from the first layout only. For example, with width 300 and
                // offset 300, adding step 5 gives 305, so step becomes -5 and the next tick moves
                // back to 300.
                if (offset > (rect.right - rect.left)) {
                    step = -5;
                } else if (offset < 0) {
                    step = 5;
                }
                cube.layout(offset, 0, offset + cubeWidth, rect.bottom);
                handler.sendEmptyMessageDelayed(0,100);
            }
        }
    };

    public SlidingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        cube = new View(context);
        cubeWidth = 10;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.width = cubeWidth;
        cube.setLayoutParams(lp);
        // Color 0 is fully transparent, so the cube stays invisible until setCubeColor is called.
        cube.setBackgroundColor(0);
        offset = 0;
        addView(cube, 0);
    }

    /**
     * Takes effect only at the next layout or tick, and the child's layout params keep the old
     * width.
     */
    public void setCubeWidth(int width) {
        this.cubeWidth = width;
    }

    public void setCubeColor(int color) {
        cube.setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (rect == null) {
            rect = new Rect(left, top, right, bottom);
        }
        cube.layout(offset, 0, offset + cubeWidth, rect.bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG,"onAttachedToWindow");
        super.onAttachedToWindow();
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG,"onDetachedFromWindow");
        super.onDetachedFromWindow();
        handler.removeMessages(0);
    }
}
