/*
 * Concrete install/uninstall task that acts as its own install, uninstall, cancel and download
 * listener, turning each stage into a notice or download-progress notification keyed by the game
 * uuid. The constructor wires these listeners, so AbstractManagerTask's lifecycle calls land in
 * this class. The download callbacks create downloadId in onDownloadStart, update it while
 * downloading, and finish it at install end, on cancel or when the download is cancelled. Every
 * install and uninstall stage here returns RESULT_OK, so in this class other results come from
 * cancellation; lock and unlock let a background step wait on a monitor until another thread
 * releases it.
 */
package com.seltatro.utils.task;

import android.content.Context;

import com.seltatro.utils.downloadmanager.BaseDownloadTask;

public class ManagerTask extends AbstractManagerTask implements BaseDownloadTask.OnDownloadListener, OnInstallListener, OnUnInstallListener, OnCancelListener {

    /**
     * RESOURCE_URL + uuid + "/splash.jpg" is the image for every notification in this class.
     */
    public static final String DOWNLOAD_URL = "http://roms.vendor.example/";
    public static final String LIBRARY_URL = "http://roms.vendor.example/";
    public static final String RESOURCE_URL = "http://games.vendor.example/v1/";

    /**
     * Numbers shown in failure notices as the error code; only RESULT_CANCEL_INSTALL is produced
     * in this class.
     */
    public static final int RESULT_DOWNLOAD_FAILED = 201;
    public static final int RESULT_UNZIP_FAILED = 202;
    public static final int RESULT_CANCEL_INSTALL = 203;
    public static final int RESULT_UNKNOWN = 204;
    public static final int RESULT_CANCEL_UNINSTALL = 205;

    private static final String TAG = ManagerTask.class.getSimpleName();

    private BaseDownloadTask downloadTask;
    /**
     * Set and cleared under lockObject by lock and unlock.
     */
    private boolean locked;

    private Object lockObject = new Object();

    /**
     * Id of the current download notification; null before onDownloadStart and after a finish in
     * onInstalled or onCancelInstalled.
     */
    private String downloadId;

    /**
     * Registering itself makes every listener call in the base class come back to the methods
     * below.
     */
    public ManagerTask(Context context) {
        super(context);
        setOnInstallListener(this);
        setOnUnInstallListener(this);
        setOnCancelListener(this);
    }

    /**
     * When set, onDownloadUpdate reads progress from this task instead of the callback argument.
     */
    public void setTask(BaseDownloadTask task) {
        downloadTask = task;
    }

    /**
     * A cancelled run returns RESULT_CANCEL_INSTALL for either operation.
     */
    @Override
    protected Integer doInBackground(Integer... params) {
        int resultCode = super.doInBackground(params);
        return isCancelled() ? RESULT_CANCEL_INSTALL : resultCode;
    }

    @Override
    protected void onCancelled(Integer result) {
        // A task cancelled before doInBackground ran has no result; its cancel still succeeded.
        super.onCancelled(result != null ? result : RESULT_CANCEL_INSTALL);
    }

    @Override
    public int onInstalling() {
        return RESULT_OK;
    }

    @Override
    public int onPendingInstalling() {
        return RESULT_OK;
    }

    @Override
    public void onInstalled(int result) {
        // Closes the download notification before the install notice, so the progress entry does
        // not stay open.
        if (downloadId != null) {
            finishDownload(downloadId);
            downloadId = null;
        }
        // Any result other than RESULT_OK is shown as an error code, e.g. 203 produces a failure
        // notice ending in 203.
        if (result == RESULT_OK)
            popNotice("安装游戏《" + getTitle() + "》", "安装完成!", RESOURCE_URL + getUuid() + "/splash.jpg");
        else
            popNotice("安装游戏《" + getTitle() + "》", "安装失败 错误代码:" + result, RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public int onUnInstalling() {
        return RESULT_OK;
    }

    @Override
    public int onPendingUnInstalling() {
        return RESULT_OK;
    }

    @Override
    public void onUnInstalled(int result) {
        if (result == RESULT_OK)
            popNotice("卸载游戏《" + getTitle() + "》", "卸载完成!", RESOURCE_URL + getUuid() + "/splash.jpg");
        else
            popNotice("卸载游戏《" + getTitle() + "》", "卸载失败 错误代码:" + result, RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public void onCancelInstalling() {

    }

    /**
     * Only RESULT_CANCEL_INSTALL, which a cancel before execution also gives, is reported as a
     * successful cancel.
     */
    @Override
    public void onCancelInstalled(int resultCode) {
        if (downloadId != null) {
            finishDownload(downloadId);
            downloadId = null;
        }
        if (resultCode == RESULT_CANCEL_INSTALL)
            popNotice("取消安装游戏《" + getTitle() + "》", "取消安装成功!", RESOURCE_URL + getUuid() + "/splash.jpg");
        else
            popNotice("取消安装游戏《" + getTitle() + "》", "取消安装失败:" + resultCode, RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public void onDownloadStart() {
        downloadId = startDownload("安装游戏", RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public void onDownloadUpdate(BaseDownloadTask task) {
        if (downloadTask != null) {
            updateDownloadProgress(downloadId, (int) downloadTask.getProgress(), String.format("下载游戏《%s》", getTitle()), RESOURCE_URL + getUuid() + "/splash.jpg");
        } else {
            updateDownloadProgress(downloadId, (int) task.getProgress(), String.format("下载游戏《%s》", getTitle()), RESOURCE_URL + getUuid() + "/splash.jpg");
        }
    }

    @Override
    public void onDownloadCompletion(String path) {
        // After the download, the same notification switches from a progress value to an
        // installing message.
        updateDownloadProgress(downloadId, "安装游戏《" + getTitle() + "》", "安装游戏中...", RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public void onDownloadCancel(String uuid) {
        // A cancelled download closes its notification and shows a download-failed notice.
        finishDownload(downloadId);
        popNotice("下载游戏《" + getTitle() + "》", "下载失败", RESOURCE_URL + getUuid() + "/splash.jpg");
    }


    /**
     * Blocks until unlock() or an interrupt. A notify sent before the wait starts is lost, so
     * the wait then lasts until an interrupt such as cancel(true).
     */
    protected void lock() {
        synchronized (lockObject) {
            try {
                locked = true;
                lockObject.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                locked = false;
            }
        }
    }

    /**
     * Wakes one thread waiting in lock(); called when nothing waits, it only clears locked.
     */
    protected void unlock() {
        synchronized (lockObject) {
            lockObject.notify();
            locked = false;
        }
    }

    /**
     * True from when lock() starts waiting until unlock() or an interrupt clears it.
     */
    public boolean isLocked() {
        return locked;
    }
}
