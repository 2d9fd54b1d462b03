/*
 * Whether the board image panel should be shown, as carried to its updateState.
 */
package com.seltatro.rtvservice.ui.overlay.model;

public class VisibilityData extends HardwareData {

    public boolean visible;

    public VisibilityData() {
        super();
    }

    public VisibilityData(boolean visible) {
        super();
        this.visible = visible;
    }
}
