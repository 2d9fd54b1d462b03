/*
 * Stand-in for the Umeng analytics SDK, which no reachable registry serves: an analytics
 * service is not rebuilt here, so every report is logged and sent nowhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.v(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.v(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.v(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.v(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String event) {
        Log.v(TAG, "event " + event);
    }

    public static void reportError(Context context, Throwable error) {
        Log.v(TAG, "error " + error);
    }
}
