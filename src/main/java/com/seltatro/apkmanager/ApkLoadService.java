/*
 * Launches an installed game APK. The extra string is parsed into a map whose "package" and
 * "activity" entries name the component to start, and the raw extra and path are forwarded to that
 * component. If no such activity exists, the error is logged and the original intent is passed to
 * onError.
 */
package com.seltatro.apkmanager;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Util;

import java.util.Map;

public class ApkLoadService extends BaseLoadService {

    @Override
    protected boolean onReady(Intent intent) {
        Log.d(tag(), "onLaunch");
        return true;
    }

    @Override
    protected void onLaunch(Intent intent) {
        Log.d(tag(), "onLaunch");
        String extra = intent.getStringExtra("extra");
        String path = intent.getStringExtra("path");
        Map<String, String> params = Util.parseGetStrings(extra);
        String packageName = params.get("package");
        String activity = params.get("activity");
        Intent app = new Intent();
        app.setComponent(new ComponentName(packageName, activity));
        app.putExtra("extra", extra);
        app.putExtra("path", path);
        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            startActivity(app);
        } catch (ActivityNotFoundException e) {
            Log.e(tag(), e.getMessage(), e);
            onError(intent);
        }
    }
}
