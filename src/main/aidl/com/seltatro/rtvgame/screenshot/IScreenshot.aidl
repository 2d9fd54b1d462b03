package com.seltatro.rtvgame.screenshot;

interface IScreenshot {
    void onScreenshot(int width, int height, int stride, in byte[] data);
}
