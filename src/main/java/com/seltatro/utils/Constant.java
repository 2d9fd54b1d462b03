package com.seltatro.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.seltatro.ruulaitv.IConstant;

/**
 * Screen figures against the 1920x1080 design size, read once from the first context given.
 */
public class Constant {
    /** Text sizes of the design, in pixels at 1920x1080. */
    public static float textSize = 36;
    public static float subTextSize = 28;

    /**
     * Before init these keep ratio 1 and the base size.
     */
    private static float ratio = 1f;
    private static int windowWidth = IConstant.VIDEO_BASE_WIDTH;
    private static int windowHeight = IConstant.VIDEO_BASE_HEIGHT;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Max and min keep landscape figures whichever way the context is turned.
        windowWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        windowHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The smaller factor so the design fits both sides: a screen half the base width and three
        // quarters the base height gets 0.5.
        ratio = Math.min((float) windowWidth / IConstant.VIDEO_BASE_WIDTH,
                (float) windowHeight / IConstant.VIDEO_BASE_HEIGHT);
    }

    public static float getRatio() {
        return ratio;
    }

    public static int getWindowWidth() {
        return windowWidth;
    }

    public static int getWindowHeight() {
        return windowHeight;
    }

    /** The ABI folder name of the device's native libraries (armeabi-v7a, x86, ...). */
    public static String getCPU_ABI() {
        // The first supported ABI is the preferred one; CPU_ABI covers an empty array.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }
}
