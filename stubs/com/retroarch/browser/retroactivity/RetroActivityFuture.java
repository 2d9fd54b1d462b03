/*
 * Stand-in for the RetroArch emulator's screen, which is not rebuilt here: it logs the extras it
 * was started with (ROM, LIBRETRO core, CONFIGFILE, ...).
 */
package com.retroarch.browser.retroactivity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class RetroActivityFuture extends Activity {
    private static final String TAG = "RetroActivityFuture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "started with " + getIntent().getExtras());
    }
}
