package com.seltatro.rtvservice.ui.overlay.model;

public class HardwareData {
    HardwareData() {}
}
