/*
 * Runs ApkManagerActivity for an install request and an uninstall request, answers the system
 * screen it opens with RESULT_OK, and checks the action of the last broadcast, which carries the
 * game id. Since every answer is RESULT_OK, the reported outcome depends on whether the package
 * manager knows the package, not on the result code.
 */
package com.seltatro.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the activity, answers the system screen it opened and returns what it broadcast. */
    private Intent answer(String action, String systemAction) {
        Intent request = new Intent(app, ApkManagerActivity.class).setAction(action)
                .putExtra("gameId", "kart").putExtra("package", "com.example.kart").putExtra("path", "/games/kart/install.apk");
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(ApkManagerActivity.class, request).create().get());
        // The system screen is the next activity started for a result. Its action tells an install
        // from an uninstall.
        Intent system = activity.getNextStartedActivityForResult().intent;
        assertEquals(systemAction, system.getAction());
        activity.receiveResult(system, Activity.RESULT_OK, null);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, because answers from earlier calls in the same test
        // stay in the list.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertEquals("kart", result.getStringExtra("gameId"));
        return result;
    }

    @Test
    public void reportsTheInstallAndUninstallResults() {
        // The package is not installed yet, so an install answered OK is still reported with the
        // uninstall-cancel action.
        assertEquals(ApkInstallTask.ACTION_UNINSTALL_CANCEL, answer(ApkManagerActivity.ACTION_APK_INSTALL, Intent.ACTION_VIEW).getAction());
        PackageInfo kart = new PackageInfo();
        kart.packageName = "com.example.kart";
        shadowOf(app.getPackageManager()).installPackage(kart);
        assertEquals(ApkInstallTask.ACTION_INSTALL_OK, answer(ApkManagerActivity.ACTION_APK_INSTALL, Intent.ACTION_VIEW).getAction());
        // The package is still installed, so an uninstall answered OK is reported as canceled.
        assertEquals(ApkInstallTask.ACTION_UNINSTALL_CANCEL, answer(ApkManagerActivity.ACTION_APK_UNINSTALL, Intent.ACTION_DELETE).getAction());
    }
}
