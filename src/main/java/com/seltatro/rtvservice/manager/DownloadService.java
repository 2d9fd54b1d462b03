package com.seltatro.rtvservice.manager;

import android.content.Context;
import android.content.Intent;

import com.seltatro.android.app.BaseService;
import com.seltatro.utils.Util;
import com.seltatro.utils.download.DownloadManager;
import com.seltatro.utils.download.FileDownloadTask;
import com.seltatro.utils.download.TaskScheduler;
import com.seltatro.utils.notification.DownloadNotifier;
import com.seltatro.utils.notification.NoticeNotifier;
import com.seltatro.utils.notification.NotifierRegistry;
import com.seltatro.utils.task.GameInstallTask;
import com.seltatro.utils.task.InstallTask;

/**
 * Runs the install task that SyntrolService.update asks for (action ACTION_UPDATE): data
 * {@code rtv-service:<uuid>} is the task's id, extra {@code info=<message>&url=<file>} its name
 * and source, path the folder the file is saved in. The task shows its notices and progress
 * through the notification service and broadcasts ACTION_UPDATE_SUCCESS or ACTION_UPDATE_FAILED.
 */
public class DownloadService extends BaseService {
	public static final String ACTION_UPDATE = "com.seltatro.rtvservice.manager.ACTION_UPDATE";
	private NoticeNotifier notice;
	private DownloadNotifier downloader;

	@Override
	public void onCreate() {
		super.onCreate();
		// Both notifiers are made once per service and shared by every task it starts.
		notice = (NoticeNotifier) NotifierRegistry.createNotifier(NotifierRegistry.NOTICE_TYPE);
		notice.register(getApplicationContext());
		downloader = (DownloadNotifier) NotifierRegistry.createNotifier(NotifierRegistry.DOWNLOAD_TYPE);
		downloader.register(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Other actions, and a restart with a null intent, do nothing.
		if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
			final UpdateTask task = new UpdateTask(this);
			String extra = intent.getStringExtra("extra");
			// The info field of the extra becomes the name shown in notices.
			task.setGameName(Util.parseGetStrings(extra).get("info"));
			// As in the installers: url is the folder, savePath the extra query string.
			task.setRootPath(intent.getStringExtra("path"));
			task.setExtra(extra);
			task.setNotice(notice);
			task.setDownloader(downloader);
			task.setCallback(new InstallTask.TaskCallback() {
				@Override
				public void onNoticeFailed() {
					// After a failed notice the notifier is made again and given to this task; the
					// new one also replaces the service's notifier for later tasks.
					notice = (NoticeNotifier) NotifierRegistry.createNotifier(NotifierRegistry.NOTICE_TYPE);
					notice.register(getApplicationContext());
					task.setNotice(notice);
				}

				@Override
				public void onDownloadFailed() {
					downloader = (DownloadNotifier) NotifierRegistry.createNotifier(NotifierRegistry.DOWNLOAD_TYPE);
					downloader.register(getApplicationContext());
					task.setDownloader(downloader);
				}
			});
			// The scheme-specific part of the data is the task id, the uuid after "rtv-service:".
			task.startDownload(intent.getData().getSchemeSpecificPart());
		}
		// The service is not restarted after being killed, and the request is not delivered again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters whichever notifiers are current, including any made after a failure.
		notice.unregister(getApplicationContext());
		downloader.unregister(getApplicationContext());
		super.onDestroy();
	}

	/** Downloads the file named by {@code url} in the extra into the folder. */
	static class UpdateTask extends GameInstallTask {
		UpdateTask(Context context) {
			super(context);
		}

		@Override
		public int runInstall() {
			String url = Util.parseGetStrings(getExtra()).get("url");
			FileDownloadTask download = DownloadManager.createTask(url, getRootPath(), getGameId());
			download.setListener(this);
			// Blocks this install until the download ends.
			TaskScheduler.getInstance().runSynchronously(download);
			// A cancelled download fails the task; otherwise GameInstallTask's install carries on.
			return download.isCancelled() ? CODE_FAILED : super.runInstall();
		}
	}
}
