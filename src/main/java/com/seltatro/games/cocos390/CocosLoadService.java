/*
 * A service stage that loads the Cocos native libraries for a downloaded module and then opens the
 * game activity. onReady runs first and loads each library from the module's per-ABI folder.
 * onLaunch then passes the launch intent's data URI and its "extra" and "path" extras on to
 * RTVAppActivity.
 */
package com.seltatro.games.cocos390;

import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;

public class CocosLoadService extends BaseLoadService {
    public static final String LIBRARY_PATH = "jniLibs";
    public static final String[] LIBRARY_NAMES = new String[]{
            "libcocos2djs390.so"
    };
    
    @Override
    protected boolean onReady(Intent intent) {
        Log.d(tag(), "onReady");
        File library;
        final String modulePath = intent.getStringExtra("modulePath");
        try {
            for (String libName : LIBRARY_NAMES) {
                // The path is modulePath/jniLibs/<CPU ABI>/<library>, the same relative layout
                // that GameDownloadTask downloads into.
                library = new File(modulePath + File.separator + LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), libName);
                Util.dynamicLoad(this, library);
            }
            return true;
        } catch (Exception e) {
            Log.e(tag(), "load library failed!", e);
            return false;
        }
    }

    @Override
    protected void onLaunch(Intent intent) {
        Log.d(tag(), "onLaunch");
        Intent i = new Intent(CocosLoadService.this, RTVAppActivity.class);
        i.setData(intent.getData());
        i.putExtra("extra", intent.getStringExtra("extra"));
        i.putExtra("path", intent.getStringExtra("path"));
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }
}
