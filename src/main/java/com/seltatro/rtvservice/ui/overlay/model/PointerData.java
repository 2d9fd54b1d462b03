/*
 * Raw or adjusted pointer coordinates plus a press state, where positive means pressed.
 */
package com.seltatro.rtvservice.ui.overlay.model;

public class PointerData extends HardwareData {
    public int pointerX;
    public int pointerY;
    public int state;

    public PointerData(){
        super();
    }
}
