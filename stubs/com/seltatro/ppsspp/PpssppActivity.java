/*
 * Stand-in for the PPSSPP emulator's screen, which is not rebuilt here: it logs the extras it was
 * started with.
 */
package com.seltatro.ppsspp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PpssppActivity extends Activity {
    private static final String TAG = "PpssppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "started with " + getIntent().getExtras());
    }
}
