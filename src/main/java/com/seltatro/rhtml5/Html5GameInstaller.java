/*
 * Installs an HTML5 game by backing up its folder, deleting the outdated native libraries listed
 * here, and downloading any runtime library named in RHtml5LoadService.LIBRARY_NAMES that is
 * missing from the jniLibs folder for the device's CPU ABI. The downloads are built into one group
 * task and handed to runSynchronously, after which runInstall checks isCancelled. The installer is
 * the group's listener, so onComplete removes the backup. onCancelRequested reaches the same group
 * through the downloadTask field, and prepareUninstall deletes the game folder before deferring to
 * the superclass.
 */
package com.seltatro.rhtml5;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.download.DownloadManager;
import com.seltatro.utils.download.GroupDownloadTask;
import com.seltatro.utils.download.TaskScheduler;
import com.seltatro.utils.task.GameInstallTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * html5安装工具
 */
public class Html5GameInstaller extends GameInstallTask {
	
	private static final String LOG_TAG = Html5GameInstaller.class.getSimpleName();

	/**
	 * Each name is deleted from jniLibs/<ABI> under the root path on every install, before any new
	 * download is queued.
	 */
	public static final String[] OLD_LIBRARY_FILES = {"libxwalkcore.so", "xwalkcore-lite-17.46.457.1-.7z"};

	/**
	 * Set by runInstall and read by onCancelRequested; it stays null until runInstall builds the
	 * group.
	 */
	GroupDownloadTask downloadTask;

	public Html5GameInstaller(Context context) {
		super(context);
	}
	
	/**
	 * 指定安装结束时的进度
	 */
	@Override
	public int runInstall() {
		// 先备份之前的游戏文件，安装完成后再删除备份
		String gamePath = getRootPath() + File.separator + getGameId();
		Log.d(LOG_TAG, "正在下载..." + getGameId());
		Log.d(LOG_TAG, "extraStr " + getExtra() + " | rootPath = "
				+ getRootPath());

		// The folder is backed up with the ".back" suffix before anything changes; onComplete
		// passes the same suffix to Util.deleteFile to drop the backup.
		Util.backupFolder(new File(gamePath), ".back");
		Log.d(LOG_TAG, "游戏存储路径 :" + gamePath);
		// 先删除旧版本的文件
		for (String libraryFileName : OLD_LIBRARY_FILES) {
			File lib = new File(getRootPath() + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + libraryFileName);
			if (lib.exists()) {
				lib.getAbsoluteFile().delete();
			}
		}

		/**
		 * 安装时下载 libxwalk
		 */
		List tasks = new ArrayList<>();
		for (int index = 0; index < RHtml5LoadService.LIBRARY_NAMES.length; index++) {

			// 添加 libxwalk 下载
			File libraryFile = new File(getRootPath() + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + RHtml5LoadService.LIBRARY_NAMES[index]);
			// Indexed in step with LIBRARY_NAMES, so UNPACKED_LIBRARY_NAMES must be at least as
			// long.
			File unpackedLibraryFile = new File(getContext().getDir("xwalkcore", Context.MODE_PRIVATE), RHtml5LoadService.UNPACKED_LIBRARY_NAMES[index]);

			// Only a missing library is queued; its unpacked copy is deleted first so it doesn't
			// remain beside the fresh download.
			if (!libraryFile.exists()) {
				if (unpackedLibraryFile.exists()) {
					unpackedLibraryFile.getAbsoluteFile().delete();
				}

				tasks.add(DownloadManager.createTask("https://roms.gamecdn.example/rhtml5" + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + RHtml5LoadService.LIBRARY_NAMES[index], libraryFile.getParent(), getGameId()));
			}

		}
		// When every library already exists, the group is built from an empty list.
		downloadTask = DownloadManager.createGroupTaskFromTasks(tasks, getGameId());

		downloadTask.setListener(this);

		downloadTask.setIconUrl("http://games.gamecdn.example/v1/" + getGameId() + "/splash.jpg");

		setDownloadSource(downloadTask);

		// 提交任务
		TaskScheduler.getInstance().runSynchronously(downloadTask);

		// A cancelled group returns CODE_DOWNLOAD_FAILED and skips super.runInstall entirely.
		return downloadTask.isCancelled() ? CODE_DOWNLOAD_FAILED : super.runInstall();

	}
	
	/**
	 * 取消安装
	 */
	@Override
	public void onCancelRequested() {
		super.onCancelRequested();
		// Null when cancel arrives before runInstall has created the group.
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}
	
	/**
	 * 下载完成后删除备份
	 */
	@Override
	public void onComplete(String tag) {
		super.onComplete(tag);
		Log.d(LOG_TAG, "正在安装...");

		String gamePath = getRootPath() + File.separator + getGameId();
		Util.deleteFile(new File(gamePath), ".back");
	}
	
	// 删除游戏目录
	@Override
	public int prepareUninstall() {
		File file = new File(getRootPath() + File.separator + getGameId());
		if (file.exists()) {
			Util.deleteFile(file);
		}
		return super.prepareUninstall();
	}

}
