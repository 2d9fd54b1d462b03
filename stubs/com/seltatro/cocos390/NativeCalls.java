/*
 * Stand-in for the Cocos2d-x 3.9 engine's native entry points, which are not rebuilt here: a start
 * is logged and no script runs.
 */
package com.seltatro.cocos390;

import android.util.Log;

public class NativeCalls {
    private static final String TAG = "NativeCalls";

    public static void start(String gamePath, String script) {
        Log.i(TAG, "start " + script + " in " + gamePath);
    }
}
