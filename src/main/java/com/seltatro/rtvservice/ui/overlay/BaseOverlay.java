package com.seltatro.rtvservice.ui.overlay;

import android.content.Context;
import android.view.WindowManager;

import com.seltatro.rtvservice.ui.overlay.model.HardwareData;

/**
 * An overlay window driven by one kind of HardwareData. Callers attach it, feed it data through
 * adjustPosition and updateState, then detach it using the same WindowManager.
 */
public abstract class BaseOverlay<T extends HardwareData> {
    private Context context;
    private String tag;

    public BaseOverlay(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Set by callers; nothing in this class reads it.
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Attach the Overlay to WindowManager
     *
     * @param windowManager
     */
    public abstract void attach(WindowManager windowManager);

    /**
     * Update the state of overlay
     *
     * @param windowManager
     * @param data
     */
    public abstract void updateState(WindowManager windowManager, T data);

    /**
     * Adjust the position of overlay
     *
     * @param windowManager
     * @param data
     * @return the adjusted data
     */
    public abstract T adjustPosition(WindowManager windowManager, T data);

    /**
     * Detach the Overlay from WindowManager
     *
     * @param windowManager
     */
    public abstract void detach(WindowManager windowManager);
}
