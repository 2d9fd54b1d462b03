/*
 * Runs a single install or uninstall as an AsyncTask and reports results through listeners,
 * notifications and broadcasts. install or uninstall records uuid and the operation, then starts
 * the task; onPreExecute and onPostExecute dispatch on the operation field on the main thread,
 * while doInBackground dispatches on the executor parameter. Listener return values flow through
 * resultCode into onPostExecute, which informs the listener, broadcasts success or failure with
 * uuid as gameId, and marks the task complete. The notification helpers ask the OnNeedRebinded
 * listener to rebind when a notification call reports failure, and startDownload also does so when
 * no download notification is set.
 */
package com.seltatro.utils.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeNotification;

public abstract class AbstractManagerTask extends AsyncTask<Integer, Integer, Integer> {

    /**
     * Both actions are sent with the task's uuid in the "gameId" extra.
     */
    public static final String ACTION_UPDATE_FAILED = "com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED";
    public static final String ACTION_UPDATE_SUCCESS = "com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS";
    /**
     * The only result treated as success; any other value, including 0, broadcasts
     * ACTION_UPDATE_FAILED.
     */
    public static final int RESULT_OK = 100;
    private static final String TAG = AbstractManagerTask.class.getSimpleName();
    /**
     * Codes used both as the operation field and as the executor parameter, so they must stay
     * distinct.
     */
    protected final int EXEC_INSTALL = 0;
    protected final int EXEC_UNINSTALL = 1;
    /**
     * Shared by onPreExecute and doInBackground: if no listener handles the background step,
     * doInBackground returns what onPreExecute stored, or 0.
     */
    protected int resultCode;
    private int operation;
    private String uuid;
    private String title;
    private String path;
    private String extra;
    private Context context;
    /**
     * complete is set by onPostExecute or onCancelled; execute is set once install or uninstall
     * starts the task.
     */
    private boolean complete;
    private boolean execute;
    private OnNeedRebinded needRebindedListener;
    private OnInstallListener installListener;
    private OnUnInstallListener uninstallListener;
    private OnCancelListener cancelListener;

    private NoticeNotification noticeNotification;
    private DownloadNotification downloadNotification;

    public AbstractManagerTask(Context context) {
        this.context = context;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public Context getContext() {
        return context;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setOnNeedRebinded(OnNeedRebinded listener) {
        this.needRebindedListener = listener;
    }

    public void setNoticeNotification(NoticeNotification noticeNotification) {
        this.noticeNotification = noticeNotification;
    }

    /**
     * noticeNotification must be set before this is called; a false result from pop() asks the
     * rebind listener for a new notice notification.
     */
    protected void popNotice(String title, String content, String imageUrl) {
        if (!noticeNotification.obtainNotificationItem(title, content, imageUrl).pop() && needRebindedListener != null)
            needRebindedListener.onRebindNoticeNotification();
    }

    public void setDownloadNotification(DownloadNotification downloadNotification) {
        this.downloadNotification = downloadNotification;
    }

    /**
     * Uses the download notification's id when it returns a non-empty one; otherwise an id from
     * DownloadNotification.createDownloadTaskId is returned for the later update and finish calls,
     * and the rebind listener is told.
     */
    protected String startDownload(String title, String imageUrl) {
        String taskId = null;
        if (downloadNotification != null)
            taskId = downloadNotification.startDownload(title, imageUrl);
        if (TextUtils.isEmpty(taskId)) {
            taskId = DownloadNotification.createDownloadTaskId(title, imageUrl);
            if (needRebindedListener != null)
                needRebindedListener.onRebindDownloadDownloadNotification();
        }
        return taskId;
    }

    /**
     * Without a download notification this does nothing; a false return from the notification
     * triggers a rebind request.
     */
    protected void updateDownloadProgress(final String taskId, final int progress, final String title, final String imageUrl) {
        if (downloadNotification != null) {
            if (!downloadNotification.updateDownloadProgress(taskId, progress, title, imageUrl))
                if (needRebindedListener != null)
                    needRebindedListener.onRebindDownloadDownloadNotification();
        }
    }

    /**
     * Overload that shows a title and message instead of a progress value.
     */
    protected void updateDownloadProgress(final String taskId, final String pauseTitle, final String pauseMessage, final String pauseImageUrl) {
        if (downloadNotification != null) {
            if (!downloadNotification.updateDownloadProgress(taskId, pauseTitle, pauseMessage, pauseImageUrl))
                if (needRebindedListener != null)
                    needRebindedListener.onRebindDownloadDownloadNotification();
        }
    }

    protected void finishDownload(String taskId) {
        if (downloadNotification != null) {
            if (!downloadNotification.finishDownload(taskId))
                if (needRebindedListener != null)
                    needRebindedListener.onRebindDownloadDownloadNotification();
        }
    }

    public void setOnInstallListener(OnInstallListener installListener) {
        this.installListener = installListener;
    }

    public void setOnUnInstallListener(OnUnInstallListener uninstallListener) {
        this.uninstallListener = uninstallListener;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground; operation was set by install or uninstall
        // before execution began.
        if (operation == EXEC_INSTALL) {
            if (installListener != null)
                resultCode = installListener.onInstalling();
        } else if (operation == EXEC_UNINSTALL) {
            if (uninstallListener != null)
                resultCode = uninstallListener.onUnInstalling();
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Dispatches on the executor argument rather than the field; both hold the same code when
        // started through install or uninstall.
        if (params[0] == EXEC_INSTALL) {
            if (installListener != null)
                resultCode = installListener.onPendingInstalling();
        } else if (params[0] == EXEC_UNINSTALL) {
            if (uninstallListener != null)
                resultCode = uninstallListener.onPendingUnInstalling();
        }
        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (operation == EXEC_INSTALL) {
            if (installListener != null)
                installListener.onInstalled(result);
        } else if (operation == EXEC_UNINSTALL) {
            if (uninstallListener != null)
                uninstallListener.onUnInstalled(result);
        }
        // Only tasks with a uuid broadcast their outcome.
        if (!TextUtils.isEmpty(uuid)) {
            sendBroadcast(result == RESULT_OK ? ACTION_UPDATE_SUCCESS : ACTION_UPDATE_FAILED);
        }

        complete = true;
    }

    /**
     * result is null when the task was cancelled before doInBackground returned. In that case only
     * the broadcast runs; cancellation sends ACTION_UPDATE_FAILED, as nothing was updated.
     */
    @Override
    protected void onCancelled(Integer result) {
        if (cancelListener != null) {
            if (result != null) {
                cancelListener.onCancelInstalled(result);
            }
        }
        if (!TextUtils.isEmpty(uuid)) {
            Intent intent = new Intent(ACTION_UPDATE_FAILED);
            intent.putExtra("gameId", uuid);
            context.sendBroadcast(intent);
        }

        complete = true;
    }

    /**
     * An AsyncTask runs only once, so each instance supports one install or uninstall call and a
     * second throws IllegalStateException. Installs go to the thread pool and may overlap, while
     * uninstalls use the serial executor and run one after another.
     */
    public void install(String uuid) {
        this.uuid = uuid;
        this.operation = EXEC_INSTALL;
        this.execute = true;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EXEC_INSTALL);
    }

    public void uninstall(String uuid) {
        this.uuid = uuid;
        this.operation = EXEC_UNINSTALL;
        this.execute = true;
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, EXEC_UNINSTALL);
    }

    /**
     * Before execution cancel(true) keeps a later install from running, and onCancelled follows
     * on the main thread without a result. Once running, cancel(true) interrupts the background
     * thread.
     */
    public void cancelInstall() {
        if (cancelListener != null)
            cancelListener.onCancelInstalling();
        cancel(true);
    }

    /**
     * Public so callers can send either action with this task's uuid as gameId.
     */
    public void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("gameId", uuid);
        context.sendBroadcast(intent);
    }

    /**
     * Lets the owner supply new notification objects when a notification call fails.
     */
    public interface OnNeedRebinded {
        void onRebindNoticeNotification();

        void onRebindDownloadDownloadNotification();
    }
}
