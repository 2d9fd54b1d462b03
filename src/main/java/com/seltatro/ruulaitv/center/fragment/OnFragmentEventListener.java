/*
 * Touch and key callbacks that BaseFragment registers with CenterActivity; each returns whether
 * the event was consumed.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface OnFragmentEventListener {
    boolean onTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);
}
