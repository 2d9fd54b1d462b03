/*
 * Stand-in for the Cocos2d-x 3.9 engine's screen, which is not rebuilt here: it logs the extras it
 * was started with and, as the engine does once it is ready, calls onStartGame.
 */
package com.seltatro.cocos390;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AppActivity extends Activity {
    private static final String TAG = "AppActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "started with " + getIntent().getData() + " " + getIntent().getExtras());
        onStartGame();
    }

    public void onStartGame() {
    }
}
