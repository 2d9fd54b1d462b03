/*
 * Installs a RetroArch game. It checks the "core" value in "extra", then queues downloads for
 * whichever files are missing: the RetroArch JNI libraries in a sibling "retroarch" folder, the
 * core library under jniLibs/<ABI>, and the ROM at <root>/<gameId>/<gameId><ext>. These run
 * together as one group task. For three cores, onComplete unzips the ROM archive and deletes it,
 * and an unzip failure is stored in result for runInstall to return. onCancelRequested cancels the
 * shared group, and prepareUninstall removes the game folder.
 */
package com.seltatro.rlsimulator;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.download.DownloadManager;
import com.seltatro.utils.download.GroupDownloadTask;
import com.seltatro.utils.download.TaskScheduler;
import com.seltatro.utils.task.GameInstallTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetroArchArcadeInstaller extends GameInstallTask {
	
	private static final String LOG_TAG = RetroArchArcadeInstaller.class.getSimpleName();
	
	/**
	 * The three tables share the same core keys. This one decides in runInstall whether a core is
	 * accepted, and it also supplies the server subfolder.
	 */
	public static final Map<String, String> CORE_DIRECTORIES = new HashMap<String, String>() {
		{
			put("fceumm", "fc/");
			put("fb_alpha", "arcade/");
			put("pcsx_rearmed", "ps1/");
			put("snes9x_next", "sfc/");
			put("meteor", "gba/");			
		}
	};
	
	/**
	 * fceumm keeps its ".zip" unextracted, and meteor downloads a bare ".gba"; only the cores
	 * flagged in runInstall are unzipped.
	 */
	public static final Map<String, String> ROM_EXTENSIONS = new HashMap<String, String>() {
		{
			put("fceumm", ".zip");
			put("fb_alpha", ".zip");
			put("pcsx_rearmed", ".zip");
			put("snes9x_next", ".zip");
			put("meteor", ".gba");
		}
	};
	
	/**
	 * RALoadService uses this table as well to find the core file it copies into dataDir/cores.
	 */
	public static final Map<String, String> CORE_LIBRARY_FILES = new HashMap<String, String>() {
		{
			put("fceumm", "fceumm_libretro_android.so");
			put("fb_alpha", "fb_alpha_libretro_android.so");
			put("pcsx_rearmed", "pcsx_rearmed_libretro_android.so");
			put("snes9x_next", "snes9x_next_libretro_android.so");
			put("meteor", "meteor_libretro_android.so");			
		}
	};
	
	GroupDownloadTask downloadTask;
	
	/**
	 * Set in runInstall and read by onComplete to locate the archive to unzip.
	 */
	String archivePath;
	
	/**
	 * Set in runInstall for fb_alpha, pcsx_rearmed and snes9x_next; onComplete only unzips when it
	 * is true.
	 */
	boolean unzipAfterInstall = false;

	public RetroArchArcadeInstaller(Context context) {
		super(context);
	}

	@Override
	public int runInstall() {
		Log.i(LOG_TAG, "onInstalling:" + getGameId());
		
		List taskList = new ArrayList<>();
		
		Map<String, String> params = Util.parseGetStrings(getExtra());
		//judge the core
		String core = params.get("core");
		// Without a known core nothing is downloaded; result and the return value both become
		// CODE_DOWNLOAD_FAILED.
		if (core == null || CORE_DIRECTORIES.get(core) == null) {
			notifyNotice("安装失败", null, null);
			result = CODE_DOWNLOAD_FAILED;
			return CODE_DOWNLOAD_FAILED;
		}
		File moduleDir = new File(getRootPath());
		for (String library : RALoadService.LIBRARY_NAMES) {
			File libraryFile = new File(moduleDir.getParent() + File.separator + "retroarch" + File.separator + RALoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), library);
			if (!libraryFile.exists() || !libraryFile.isFile()) {
				//task it!
				taskList.add(DownloadManager.createTask("https://roms.gamecdn.example/retroarch/jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + library, libraryFile.getParent(), getGameId()));
			}
		}
		File coreLibFile = new File(getRootPath() + File.separator + RALoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), CORE_LIBRARY_FILES.get(core));
		if (!coreLibFile.exists() || !coreLibFile.isFile()) {
			// For "fb_alpha" this fetches .../arcade/jniLibs/<ABI>/fb_alpha_libretro_android.so
			// into the module's jniLibs/<ABI> folder.
			taskList.add(DownloadManager.createTask("https://roms.gamecdn.example/" + CORE_DIRECTORIES.get(core) + RALoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI() + File.separator + CORE_LIBRARY_FILES.get(core), coreLibFile.getParent(), getGameId()));
		}
		//游戏
		File gameFile = new File(getRootPath() + File.separator + getGameId(), getGameId() + ROM_EXTENSIONS.get(core));
		// For gameId "g1" and core "meteor", this is <root>/g1/g1.gba.
		archivePath = gameFile.getAbsolutePath();
		if (!gameFile.exists() || !gameFile.isFile()) {
			taskList.add(DownloadManager.createTask("https://roms.gamecdn.example/" +
					CORE_DIRECTORIES.get(core) + getGameId() + ROM_EXTENSIONS.get(core), 
					gameFile.getParent(), getGameId()));
		}
		if (core.equals("fb_alpha") || core.equals("pcsx_rearmed")
				|| core.equals("snes9x_next")) {
			unzipAfterInstall = true;
		}

		downloadTask = DownloadManager.createGroupTaskFromTasks(taskList, getGameId());
		downloadTask.setIconUrl("http://games.gamecdn.example/v1/" + getGameId() +"/splash.jpg");
		downloadTask.setListener(this);
		setDownloadSource(downloadTask);
		// 提交任务
		TaskScheduler.getInstance().runSynchronously(downloadTask);
		// Checks run in order: a cancelled group returns CODE_DOWNLOAD_FAILED, an unzip failure
		// recorded by onComplete returns CODE_INSTALL_FAILED, and only then is super.runInstall
		// called.
		return downloadTask.isCancelled() ? CODE_DOWNLOAD_FAILED : result == CODE_INSTALL_FAILED ? result : super.runInstall();
	}

	/**
	 * 取消安装
	 */
	@Override
	public void onCancelRequested() {
		super.onCancelRequested();
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}

	/**
	 * 下载完成后进行解压
	 */
	@Override
	public void onComplete(String tag) {
		super.onComplete(tag);
		if (unzipAfterInstall) {
			Log.v("RetroArch arcade", archivePath);
			File zip = new File(archivePath);
			try {
				// The archive is extracted into its own folder and deleted in finally even when
				// extraction fails, so a later install finds it missing and queues it again.
				Util.unzip(zip, zip.getParent());
			} catch (IOException e) {
				Log.d(LOG_TAG, "解压失败");
				// Stored so runInstall returns it after the group task ends.
				result = CODE_INSTALL_FAILED;
				return;
			} finally {
				//delete it
				Util.deleteFile(zip);
			}
		}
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
