/*
 * The game activity for the Cocos runtime, started by CocosLoadService. On creation it takes the
 * game id from the launch URI, and it starts the native engine with main.js from the forwarded
 * path. Resume and pause pair the analytics page-tracking calls.
 */
package com.seltatro.games.cocos390;

import android.os.Bundle;

import com.seltatro.cocos390.AppActivity;
import com.seltatro.cocos390.NativeCalls;
import com.umeng.analytics.MobclickAgent;

public class RTVAppActivity extends AppActivity {

    private static final String TAG = RTVAppActivity.class.getSimpleName();

    protected String uuid = null;
    private String gamePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("COCOS390");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("COCOS390");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStartGame() {
        gamePath = getIntent().getStringExtra("path");
        NativeCalls.start(gamePath, "main.js");
    }

    protected void initIntent(){
        // Throws if the intent carries no data URI. CocosLoadService copies this URI from its own
        // launch intent.
        uuid = getIntent().getData().getSchemeSpecificPart();
    }

}
