package com.seltatro.rtvservice.ui.overlay.model;

parcelable HardwareData;
