/*
 * Callbacks CenterActivity registers with Presenter for update and reset notices.
 */
package com.seltatro.ruulaitv.center;

public interface OnUpdateListener {
    void onUpdate();

    void onReset();
}
