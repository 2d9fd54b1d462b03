/*
 * Runs one install or uninstall as an AsyncTask and sends the related notices and broadcasts.
 * startDownload or startUninstall records the game id and mode, then executes with that mode.
 * onPreExecute asks the listener for a prepare code, doInBackground replaces it with the run code,
 * and onPostExecute hands the final code to the listener and broadcasts the result with the game
 * id. Cancellation goes to the cancel listener and broadcasts failure whenever a game id is set.
 * The notify helpers wrap the two notifiers and turn a failed send into a TaskCallback call.
 */
package com.seltatro.utils.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.seltatro.utils.notification.DownloadNotifier;
import com.seltatro.utils.notification.NoticeMessage;
import com.seltatro.utils.notification.NoticeNotifier;

/**
 * AsyncTask driving a download and install, or an uninstall, reporting start and end codes through
 * listeners. Only SUCCESS_CODE counts as success when the update result is broadcast.
 */
public abstract class InstallTask extends AsyncTask<Integer, Integer, Integer>  {
	private static final String TAG = InstallTask.class.getSimpleName();
	/**
	 * The mode values also serve as the single execute parameter that doInBackground reads.
	 */
	protected final int MODE_DOWNLOAD = 0;
	protected final int MODE_UNINSTALL = 1;
	/**
	 * Shared by onPreExecute and doInBackground. The prepare code remains the result when no
	 * listener supplies a run code. With no listeners at all it stays 0, which is not 100, so
	 * ACTION_UPDATE_FAILED is broadcast.
	 */
	protected int result;
	private String gameId;
	private int mode;
	private NoticeNotifier notice;
	private DownloadNotifier downloader;
	private TaskCallback callback;
	private ProgressListener progressListener;
	private ResultListener resultListener;
	private CancelListener cancelListener;
	private Context context;
	/**
	 * started is set when execution is requested. done is set once onPostExecute or onCancelled
	 * has run.
	 */
	private boolean started;
	private boolean done;
	public static final String ACTION_UPDATE_SUCCESS = "com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS";
	public static final String ACTION_UPDATE_FAILED = "com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED";
	public static final int SUCCESS_CODE = 100;
	private String gameName;
	private String rootPath;
	private String extra;
	
	public InstallTask(Context context) {
		this.context = context;
	}
	
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public String getGameName() {
		return gameName;
	}
	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
	public String getRootPath() {
		return rootPath;
	}
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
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
	
	public boolean isDone() {
		return done;
	}

	public boolean isStarted() {
		return started;
	}

	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}
	
	public void setNotice(NoticeNotifier notice) {
		this.notice = notice;
	}
	
	protected void notifyNotice(String title, String subTitle, String iconUrl) {
		// A notice notifier must be set before any notice is sent, since notice is used without a
		// null check.
		NoticeMessage message = notice.createMessage(title, subTitle, iconUrl);
		if (!message.send() && callback != null) {
			callback.onNoticeFailed();
		}
	}
	
	public void setDownloader(DownloadNotifier downloader) {
		this.downloader = downloader;
	}
	
	protected String resolveDownloadId(String title, String subTitle) {
		String downloadId = null;
		if (downloader != null) {
			// queryDownloadId returns null when its send reports failure.
			downloadId = downloader.queryDownloadId(title, subTitle);
		}
		if (TextUtils.isEmpty(downloadId)) {
			// The fallback hashes the same "download:" plus title plus URL string the query uses,
			// so the id matches what a successful query returns. The callback is still told the
			// query failed, including when no downloader is set.
			downloadId = DownloadNotifier.buildDownloadKey(title, subTitle);
			if (callback != null) {
				callback.onDownloadFailed();
			}
		}
		return downloadId;
	}
	
	protected void notifyProgress(String downloadId, int progress, String title,
			String iconUrl) {
		// With no downloader, progress is dropped and the callback is not told.
		if (downloader != null) {
			if (!downloader.notifyProgress(downloadId, progress, title, iconUrl)) {
				if (callback != null) {
					callback.onDownloadFailed();
				}
			}
		}
	}
	
	protected void notifyDownload(String id, String title, String subTitle, String iconUrl) {
		if (downloader != null) {
			if (!downloader.notifyUpdate(id, title, subTitle, iconUrl)) {
				if (callback != null) {
					callback.onDownloadFailed();
				}
			}
		}
	}
	
	protected void notifyFinish(String id) {
		if (downloader != null) {
			if (!downloader.notifyFinish(id)) {
				if (callback != null) {
					callback.onDownloadFailed();
				}
			}
		}
	}
	
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}
	
	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	@Override
	protected void onPreExecute() {
		// mode is set by startDownload or startUninstall before execution starts, so it is already
		// correct here.
		if (mode == MODE_DOWNLOAD) {
			if (progressListener != null) {
				// Runs on the main thread before doInBackground. Its code becomes the result if
				// the run step is skipped.
				result = progressListener.prepareInstall();
			}
		} else if (mode == MODE_UNINSTALL) {
			if (resultListener != null) {
				result = resultListener.prepareUninstall();
			}
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// params[0] carries the mode, so execute must pass one non-null value or this throws.
		if (params[0] == MODE_DOWNLOAD) {
			if (progressListener != null) {
				result = progressListener.runInstall();
			}
		} else if (params[0] == MODE_UNINSTALL) {
			if (resultListener != null) {
				result = resultListener.runUninstall();
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mode == MODE_DOWNLOAD) {
			if (progressListener != null) {
				progressListener.onInstallDone(result);
			}
		} else if (mode == MODE_UNINSTALL) {
			if (resultListener != null) {
				resultListener.onUninstallDone(result);
			}
		}
		
		if (!TextUtils.isEmpty(gameId)) {
	        // The broadcast carries the game id as the gameId extra. A run ending in 202 sends
	        // ACTION_UPDATE_FAILED, and only 100 sends ACTION_UPDATE_SUCCESS.
	        sendBroadcast(result == SUCCESS_CODE ? ACTION_UPDATE_SUCCESS : ACTION_UPDATE_FAILED);
        }
		
		done = true;
	}
	
	@Override
    protected void onCancelled(Integer result) {
		// A null result skips the cancel listener, while the failure broadcast below still goes
		// out.
		if (cancelListener != null && result != null) {
			cancelListener.onCancelFinished(result);
		}
		
		// A cancelled task broadcasts the failed action, as nothing was updated.
		if (!TextUtils.isEmpty(gameId)) {
	        Intent i = new Intent(ACTION_UPDATE_FAILED);
	        i.putExtra("gameId", gameId);
			context.sendBroadcast(i);
        }
		
		done = true;
    }
	
	public void startDownload(String gameId) {
		// An AsyncTask instance executes only once, so each InstallTask serves a single download
		// or uninstall. A second start throws IllegalStateException.
		this.gameId = gameId;
		this.mode = MODE_DOWNLOAD;
		this.started = true;
		// Downloads run in parallel on the pool; uninstalls run on the serial executor one at a
		// time.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MODE_DOWNLOAD);
	}
	
	public void startUninstall(String gameId) {
        this.gameId = gameId;
        this.mode = MODE_UNINSTALL;
        this.started = true;
		executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, MODE_UNINSTALL);
    }
	
	public void cancelTask() {
		if (cancelListener != null) {
			// The listener hears the request before cancel is issued, while the task may still be
			// running.
			cancelListener.onCancelRequested();
		}

		// When the task has started, cancel(true) may interrupt the worker and leads to
		// onCancelled after doInBackground returns. Not started yet, it keeps a later start from
		// running the task, and onCancelled follows on the main thread without a result.
		cancel(true);
	}
	
	public void sendBroadcast(String action) {
    	// The game id travels under the gameId extra, the same extra onCancelled uses.
    	Intent i = new Intent(action);
        i.putExtra("gameId", gameId);
		context.sendBroadcast(i);
    }
	
	/**
	 * Reports sends that did not succeed: onNoticeFailed for notices, onDownloadFailed for any
	 * download notification step or an unresolved download id.
	 */
	public interface TaskCallback {
		void onNoticeFailed();
		void onDownloadFailed();
	}
}
