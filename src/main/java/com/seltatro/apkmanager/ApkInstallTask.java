/*
 * Installs and uninstalls a game packaged as an APK within the GameInstallTask lifecycle. On
 * install it skips the download when the package named in the task's extra is already present.
 * Otherwise it downloads the APK synchronously; when the download completes, it either opens the
 * platform package installer directly or starts ApkManagerActivity and pauses. Uninstall follows
 * the same split by mode. A broadcast receiver, registered in the prepare steps and unregistered
 * when the task ends or is cancelled, turns result broadcasts for this game id into a result code
 * and resumes the paused task.
 */
package com.seltatro.apkmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.utils.Util;
import com.seltatro.utils.download.DownloadManager;
import com.seltatro.utils.download.FileDownloadTask;
import com.seltatro.utils.download.TaskScheduler;
import com.seltatro.utils.task.GameInstallTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class ApkInstallTask extends GameInstallTask {

    public static final String ACTION_INSTALL_OK = "com.seltatro.apkmanager.ACTION_INSTALL_OK";
    public static final String ACTION_INSTALL_OK_ALT = "com.seltatro.apkmanager.ACTION_INSTALL_OK";
    public static final String ACTION_UNINSTALL_CANCEL = "com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL";
    public static final String ACTION_UNINSTALL_CANCEL_ALT = "com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL";
    public static final String BASE_URL = "https://roms.example/apk/";
    private static final String TAG = ApkInstallTask.class.getSimpleName();
    /**
     * Chosen once in the constructor from the device model. It decides whether install and
     * uninstall open the platform screens directly or go through ApkManagerActivity.
     */
    private final InstallMode mode;
    FileDownloadTask downloadTask;
    private String apkPath;
    /**
     * Guards unregisterActions so that a cancel followed by a finish, which both unregister, does
     * not unregister the receiver twice.
     */
    private boolean receiverRegistered = false;
    private String packageName;

    /**
     * Every broadcast carrying this task's game id resumes the task, even when its action matches
     * no branch. Errors are logged rather than thrown out of the receiver callback.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String gameId = intent.getStringExtra("gameId");
                // getGameId() is the receiver of equals, so a broadcast without the extra (null)
                // simply fails the comparison.
                if (getGameId().equals(gameId)) {
                    if (ACTION_INSTALL_OK.equals(action)) {
                        result = SUCCESS_CODE;
                    } else if (ACTION_UNINSTALL_CANCEL.equals(action)) {
                        result = CODE_CANCELLED;
                    } else if (ACTION_INSTALL_OK.equals(action)) {
                        result = SUCCESS_CODE;
                    } else if (ACTION_UNINSTALL_CANCEL.equals(action)) {
                        result = CODE_UNINSTALL_CANCELLED;
                    }
                    resumeTask();
                }
            } catch (Exception e) {
                Log.e(TAG, "receiver error", e);
            }
        }
    };

    public ApkInstallTask(Context context) {
        super(context);
        // LeTV devices are sent straight to the system installer
        if (Pattern.compile("letv").matcher(Build.MODEL.toLowerCase()).find()) {
            mode = InstallMode.MODE_MANUAL;
        } else {
            mode = InstallMode.MODE_SYSTEM;
        }
    }

    @Override
    public int prepareInstall() {
        // Install and uninstall both listen for the same two actions.
        registerActions(ACTION_INSTALL_OK, ACTION_UNINSTALL_CANCEL);
        return super.prepareInstall();
    }

    @Override
    public int runInstall() {
        // The extra is turned into a key/value map, and only its "package" entry is used. A null
        // map leaves packageName unchanged.
        Map<String, String> params = Util.parseGetStrings(getExtra());
        if (params != null) {
            packageName = params.get("package");
        }
        // A package that is already installed counts as success with no download. With no package
        // name, the APK is always downloaded.
        if (!TextUtils.isEmpty(packageName) && Util.isAppInstalled(getContext(), packageName)) {
            result = SUCCESS_CODE;
        } else {
            // The APK is saved under the root path in a folder named after the game id, and its
            // path is kept for onComplete.
            downloadTask = DownloadManager.createTask(BASE_URL + getGameId() +
                    "/install.apk", getRootPath() + File.separator + getGameId(), getGameId());
            apkPath = downloadTask.getSavePath();
            downloadTask.setListener(this);
            downloadTask.setIconUrl("http://games.example/v1/" + getGameId() + "/splash.jpg");
            // result is returned only after this blocking run, so it reflects whatever onComplete
            // set.
            TaskScheduler.getInstance().runSynchronously(downloadTask);
            // A cancelled download reports failure whatever result holds.
            if (downloadTask.isCancelled()) {
                return CODE_DOWNLOAD_FAILED;
            }
        }
        return result;
    }

    @Override
    public void onInstallDone(int code) {
        super.onInstallDone(code);
        // Dropping the receiver once the task finishes stops late broadcasts from changing result.
        unregisterActions();
    }

    @Override
    public void onCancelRequested() {
        super.onCancelRequested();
        if (downloadTask != null) {
            // downloadTask stays null when the package was already installed, so there is nothing
            // to cancel.
            downloadTask.cancel();
        }
        unregisterActions();
    }

    @Override
    public void onComplete(String tag) {
        super.onComplete(tag);
        if (!TextUtils.isEmpty(apkPath)) {
            try {
                // Makes the downloaded file readable by other users (rw-r--r--) so the installer,
                // running as another app, can open it. A failure is only printed.
                Runtime.getRuntime().exec(new String[]{"chmod", "644", apkPath});
            } catch (IOException e) {
                e.printStackTrace();
            }

            switch (mode) {
                case MODE_MANUAL:
                    // Manual mode reports success as soon as the installer is opened, without
                    // waiting for its outcome.
                    result = SUCCESS_CODE;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(new File(apkPath));
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getContext().startActivity(intent);
                    break;
                case MODE_SYSTEM:
                    Intent i = new Intent(getContext(), ApkManagerActivity.class);
                    i.setAction(ApkManagerActivity.ACTION_APK_INSTALL);
                    i.putExtra("package", packageName);
                    i.putExtra("path", apkPath);
                    i.putExtra("gameId", getGameId());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getContext().startActivity(i);
                    // Waits until the receiver gets ApkManagerActivity's result broadcast and
                    // resumes the task.
                    pauseTask();
                    break;
                default:
                    break;
            }
        } else {
            // An empty apkPath means no download path was recorded, so the install counts as
            // failed.
            result = CODE_DOWNLOAD_FAILED;
        }
    }

    @Override
    public int prepareUninstall() {
        Log.d(TAG, "onUnInstalled");
        registerActions(ACTION_INSTALL_OK, ACTION_UNINSTALL_CANCEL);
        return super.prepareUninstall();
    }

    @Override
    public int runUninstall() {
        Log.d(TAG, "onPendingUnInstalling");
        Map<String, String> params = Util.parseGetStrings(getExtra());
        if (params != null) {
            packageName = params.get("package");
        }
        switch (mode) {
            case MODE_MANUAL:
                // As on install, manual mode sets success up front and tells the user to finish in
                // the system uninstaller.
                result = SUCCESS_CODE;
                notifyNotice("卸载游戏《" + getGameName() + "》", "请根据系统卸载程序完成卸载", "http://games.example/v1/" + getGameId() + "/splash.jpg");
                if (TextUtils.isEmpty(packageName)) {
                    throw new NullPointerException("packageName can not be null!");
                } else {
                    Uri packageUri = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                break;
            case MODE_SYSTEM:
                Intent intent = new Intent(getContext(), ApkManagerActivity.class);
                intent.setAction(ApkManagerActivity.ACTION_APK_UNINSTALL);
                intent.putExtra("gameId", getGameId());
                intent.putExtra("package", packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                // As on install, the task waits for ApkManagerActivity's broadcast, and result is
                // returned after it resumes.
                pauseTask();
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onUninstallDone(int code) {
        super.onUninstallDone(code);
        unregisterActions();
    }

    /**
     * Builds one filter holding every given action, then sets the flag that unregisterActions
     * checks.
     */
    private void registerActions(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        getContext().registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    private void unregisterActions() {
        if (receiverRegistered) {
            getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    enum InstallMode {
        MODE_AUTO,
        MODE_SYSTEM,
        MODE_MANUAL
    }
}
