/*
 * Concrete install task that serves as its own progress, result and cancel listener and as a
 * download listener. Its install and uninstall steps return SUCCESS_CODE without further work. Its
 * real work is notification: it opens a download notification in onStart, updates it with progress
 * and completion, finishes it on error, cancel or install end, and posts a notice with the
 * outcome. downloadId carries the notification id from onStart to each later step and is cleared
 * once finished.
 */
package com.seltatro.utils.task;

import android.content.Context;

import com.seltatro.utils.download.DownloadTask;

public class GameInstallTask extends InstallTask implements DownloadTask.Listener, CancelListener, ProgressListener, ResultListener {
	private static final String TAG = GameInstallTask.class.getSimpleName();
	private Object lock = new Object();
	private boolean paused;
	public static final String API_URL = "http://games.example/v1/";
	public static final String ROM_URL = "http://roms.example/";
	public static final String ROM_URL_BACKUP = "http://roms.example/";
	private DownloadTask downloadSource;
	/**
	 * Result codes kept apart from SUCCESS_CODE (100). CODE_CANCELLED is the code a cancelled run
	 * reports.
	 */
	public static final int CODE_DOWNLOAD_FAILED = 201;
	public static final int CODE_INSTALL_FAILED = 202;
	public static final int CODE_CANCELLED = 203;
	public static final int CODE_FAILED = 204;
	public static final int CODE_UNINSTALL_CANCELLED = 205;
	private String downloadId;

	public void setDownloadSource(DownloadTask source) {
		downloadSource = source;
	}
	
	public GameInstallTask(Context context) {
	        super(context);
		// Registering itself routes InstallTask's lifecycle calls into this class's overrides.
		setProgressListener(this);
		setResultListener(this);
		setCancelListener(this);
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		int result = super.doInBackground(params);
		// A cancelled run reports CODE_CANCELLED whatever the install step returned, so
		// onCancelled receives 203 and the cancel notice shows success.
		return isCancelled() ? CODE_CANCELLED : result;
	}

	/**
	 * Passing a non-null value is what lets InstallTask.onCancelled call onCancelFinished at all.
	 */
	@Override
	protected void onCancelled(Integer result) {
		// A task cancelled before doInBackground ran has no result; its cancel still succeeded.
		super.onCancelled(result != null ? result : CODE_CANCELLED);
	}

    @Override
    public int prepareInstall() {
        return SUCCESS_CODE;
    }

    @Override
    public int runInstall() {
        return SUCCESS_CODE;
    }

    @Override
    public void onInstallDone(int result) {
	    // The download notification is finished and its id cleared before the result notice, so a
	    // later cancel does not finish it a second time.
	    if (downloadId != null) {
			notifyFinish(downloadId);
			downloadId = null;
		}
		
        if (result == SUCCESS_CODE) {
                notifyNotice("安装游戏《" + getGameName() + "》", "安装完成!", API_URL + getGameId() + "/splash.jpg");
        } else {
                // Any code other than 100 lands here with the code appended to the failure text,
                // so 202 shows the failure text followed by 202.
                notifyNotice("安装游戏《" + getGameName() + "》", "安装失败 错误代码:" + result, API_URL + getGameId() + "/splash.jpg");
        }
    }

    @Override
    public int prepareUninstall() {
         return SUCCESS_CODE;
    }

    @Override
    public int runUninstall() {
         return SUCCESS_CODE;
    }

    @Override
    public void onUninstallDone(int result) {
        if (result == SUCCESS_CODE) {
                notifyNotice("卸载游戏《" + getGameName() + "》", "卸载完成!", API_URL + getGameId() + "/splash.jpg");
        } else {
                notifyNotice("卸载游戏《" + getGameName() + "》", "卸载失败 错误代码:" + result, API_URL + getGameId() + "/splash.jpg");
        }
    }
    
    @Override
    public void onCancelRequested() {
    }

    @Override
    public void onCancelFinished(int result) {
        if (downloadId != null) {
            notifyFinish(downloadId);
            downloadId = null;
        }

        // Only CODE_CANCELLED (203) counts as a successful cancel. Any other code is shown in the
        // failure text.
        if (result == CODE_CANCELLED) {
            notifyNotice("取消安装游戏《" + getGameName() + "》", "取消安装成功!", API_URL + getGameId() + "/splash.jpg");
        } else {
            notifyNotice("取消安装游戏《" + getGameName() + "》", "取消安装失败:" + result, API_URL + getGameId() + "/splash.jpg");
        }
    }

	@Override
	public void onStart() {
	        // The icon URL is passed as the second argument, so the download id is keyed on the
	        // fixed title plus API_URL, the game id and /splash.jpg.
	        downloadId = resolveDownloadId("安装游戏", API_URL + getGameId() + "/splash.jpg");
	}

	@Override
	public void onProgress(DownloadTask source) {
		// A source set through setDownloadSource takes precedence over the one passed to the
		// callback.
		if (downloadSource != null) {
            notifyProgress(downloadId, (int) downloadSource.getProgress(),
                            String.format("下载游戏《%s》", getGameName()),
                            API_URL + getGameId() + "/splash.jpg");
	    } else {
		    notifyProgress(downloadId, (int) source.getProgress(),
	    	            String.format("下载游戏《%s》", getGameName()),
	    	            API_URL + getGameId() + "/splash.jpg");
	    }		
	}

	@Override
	public void onComplete(String tag) {
	    // The same id is updated rather than finished, so the notification stays up while
	    // installing.
	    notifyDownload(downloadId, "安装游戏《" + getGameName() + "》", "安装游戏中...", API_URL + getGameId() + "/splash.jpg");
	}

	@Override
	public void onError(String tag) {
	    // downloadId is not cleared here, so a later onInstallDone sends finish again.
	    notifyFinish(downloadId);
		notifyNotice("下载游戏《" + getGameName() + "》", "下载失败", API_URL + getGameId() + "/splash.jpg");
	}
	
	protected void pauseTask() {
		synchronized (lock) {
			try {
				paused = true;
				// wait releases lock, so resumeTask can enter and notify. The calling thread
				// blocks until then or until it is interrupted.
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt also ends the pause.
				paused = false;
			}
		}
	}

	protected void resumeTask() {
		synchronized (lock) {
			// notify wakes a single thread waiting on lock.
			lock.notify();
			paused = false;
		}
	}

	public boolean isPaused() {
		return paused;
	}
}
