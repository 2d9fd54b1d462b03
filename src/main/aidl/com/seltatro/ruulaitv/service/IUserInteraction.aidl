package com.seltatro.ruulaitv.service;

import com.seltatro.rtvservice.ui.overlay.model.HardwareData;

interface IUserInteraction {
    void registerHardware(String hardwareTag);
    HardwareData updateHardware(String hardwareTag, in HardwareData data);
    void unregisterHardware(String hardwareTag);
}
