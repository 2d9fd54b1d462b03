/*
 * Installs this subclass as the default handler for uncaught exceptions and keeps it in a static
 * field; its cleanUp step only logs a debug line.
 */
package com.seltatro.rtvservice;

import android.util.Log;

public class CrashHandler extends com.seltatro.utils.crash.CrashHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();

    private static com.seltatro.utils.crash.CrashHandler handler;

    public static void install() {
        handler = new CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Override
    protected void cleanUp() {
        Log.d(TAG, "success report crash");
    }
}
