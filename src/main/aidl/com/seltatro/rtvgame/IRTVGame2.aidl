package com.seltatro.rtvgame;

import com.seltatro.rtvgame.screenshot.IScreenshot;

interface IRTVGame2 {
    void screenshot(IScreenshot callback);
}
