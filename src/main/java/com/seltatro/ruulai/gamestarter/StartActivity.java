/*
 * Acts as the entry screen: it reads the game id from the manifest meta-data, registers for
 * syntrol broadcasts, then sends a boot request to the resolved service. A ready broadcast makes
 * it request a launch of the game. A lose broadcast for this game hands over to DownloadActivity.
 * A launch broadcast for this game closes the screen. The receiver must be registered before the
 * boot request is sent, or a fast reply could be missed.
 */
package com.seltatro.ruulai.gamestarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.seltatro.android.app.BaseActivity;
import com.seltatro.utils.Util;
import com.umeng.analytics.MobclickAgent;

public class StartActivity extends BaseActivity {

    private static final String logTag = StartActivity.class.getSimpleName();
    private String gameId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Missing meta-data throws NullPointerException here; it is reported and logged, and
            // gameId keeps its initial value.
            gameId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("RUULAI_GAME_ID");
        } catch (PackageManager.NameNotFoundException nameError) {
            MobclickAgent.reportError(this, nameError);
            Log.e(logTag, "Failed to load meta-data, NameNotFound: " + nameError.getMessage());
        } catch (NullPointerException nullError) {
            MobclickAgent.reportError(this, nullError);
            Log.e(logTag, "Failed to load meta-data, NullPointer: " + nullError.getMessage());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seltatro.ruulaitv.ACTION_SELTATRO_READY");
        filter.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE");
        filter.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH");
        filter.addDataScheme("syntrol");
        registerReceiver(gameReceiver, filter);

        Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT");
        try {
        	intent.setPackage(Util.resolveService(this, intent).serviceInfo.packageName);
            startService(intent);
        } catch (NullPointerException e) {
            Log.e(tag(), e.getMessage(), e);
            finish();
        } 
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(gameReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver gameReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Ready broadcasts are not filtered by package, so any ready signal triggers a launch
            // request for this gameId.
            if ("com.seltatro.ruulaitv.ACTION_SELTATRO_READY".equals(action)) {
            	MobclickAgent.onEvent(context, "ruulai_ready");
                Intent gameIntent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME");
	    	    try {
	    	    	gameIntent.setPackage(Util.resolveService(context, gameIntent).serviceInfo.packageName);
	    	        gameIntent.putExtra("gameId", gameId);
	    	        startService(gameIntent);
	    	    } catch (NullPointerException e) {
	                Log.e(tag(), e.getMessage(), e);
	                // With no launch service there is nothing left to wait for, so the screen
	                // closes.
	                finish();
	            }
    
            } else if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE".equals(action)) {
            	MobclickAgent.onEvent(context, "game_download");
                Uri data = intent.getData();
                // For syntrol:pkg this yields pkg; only a lose event for our own game switches to
                // the download screen.
                String packageName = data.getSchemeSpecificPart();
                if (gameId.equals(packageName)) {
                    // 游戏删除了，进入下载界面
                    openDownloadActivity();
                }
            } else if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH".equals(action)) {
            	MobclickAgent.onEvent(context, "game_started");
            	Uri data = intent.getData();
	            String packageName = data.getSchemeSpecificPart();
	            if (gameId.equals(packageName)) {
	                // 游戏启动成功
	                finish();
	            }
            }
        }
    };

    /**
     * Finishing after startActivity takes this screen off the back stack, so Back from the
     * download screen does not return here.
     */
    private void openDownloadActivity() {
        Intent intent = new Intent(this, DownloadActivity.class);
        startActivity(intent);
        finish();
    }
}
