/*
 * Runs the platform install or uninstall screen on behalf of ApkInstallTask and reports the
 * outcome back by broadcast. onCreate picks the screen from the intent action and starts it for a
 * result. onActivityResult ignores the result code; it checks whether the package is now
 * installed, broadcasts the matching action with the game id, and finishes. Page start and end are
 * reported to the analytics agent in onResume and onPause.
 */
package com.seltatro.apkmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.android.app.BaseActivity;
import com.seltatro.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ApkManagerActivity extends BaseActivity {

    public static final String ACTION_APK_INSTALL = "com.seltatro.apkmanager.ACTION_APK_INSTALL";
    public static final String ACTION_APK_UNINSTALL = "com.seltatro.apkmanager.ACTION_APK_UNINSTALL";
    private static final String TAG = ApkManagerActivity.class.getSimpleName();
    /**
     * Request codes told apart in onActivityResult; any other code is ignored.
     */
    private static final int REQUEST_INSTALL = 0xA1;
    private static final int REQUEST_UNINSTALL = 0xA2;
    String path;
    String packageName;
    String gameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        String action = getIntent().getAction();
        packageName = getIntent().getStringExtra("package");
        gameId = getIntent().getStringExtra("gameId");
        if (ACTION_APK_INSTALL.equals(action)) {
            path = getIntent().getStringExtra("path");
            // With an empty path nothing is started, so no result arrives and no broadcast is
            // sent.
            if (!TextUtils.isEmpty(path)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(path));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_INSTALL);
            }
        } else if (ACTION_APK_UNINSTALL.equals(action)) {
            if (TextUtils.isEmpty(packageName)) {
                throw new NullPointerException("packageName can not be null!");
            } else {
                Uri packageUri = Uri.parse("package:" + packageName);
                Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_UNINSTALL);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult");
        Log.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == REQUEST_INSTALL) {
            Intent i = new Intent();
            i.putExtra("gameId", gameId);
            // The installed state decides the outcome: installed means success, otherwise the task
            // is told the install was cancelled. For example, a user who backs out of the
            // installer leaves the package absent, which produces the cancel action.
            if (Util.isAppInstalled(this, packageName)) {
                i.setAction(ApkInstallTask.ACTION_INSTALL_OK_ALT);
            } else {
                i.setAction(ApkInstallTask.ACTION_UNINSTALL_CANCEL_ALT);
            }
            sendBroadcast(i);
            finish();
        } else if (requestCode == REQUEST_UNINSTALL) {
            Intent i = new Intent();
            i.putExtra("gameId", gameId);
            // Reversed for uninstall: a package still present means the user cancelled, and its
            // absence is sent as the success action.
            if (Util.isAppInstalled(this, packageName)) {
                i.setAction(ApkInstallTask.ACTION_UNINSTALL_CANCEL_ALT);
            } else {
                i.setAction(ApkInstallTask.ACTION_INSTALL_OK_ALT);
            }
            sendBroadcast(i);
            finish();
        }
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("APKManager");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("APKManager");
    }
}
