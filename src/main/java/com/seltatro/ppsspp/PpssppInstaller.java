/*
 * Downloads and installs one PSP game. It builds a single group download holding, for each name in
 * PpssppLoadService.LIBRARY_NAMES, the native library for the device's CPU ABI if it is not yet on
 * disk, plus the game image. It then runs that group on the calling thread and hands over to the
 * base install step only when the group was not cancelled. The group is kept in a field so that a
 * cancel request arriving during that blocking run can stop it.
 */
package com.seltatro.ppsspp;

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

public class PpssppInstaller extends GameInstallTask {
	
	/**
	 * Assigned in runInstall and read by onCancelRequested; it stays null until an install starts,
	 * which is why the cancel path checks it.
	 */
	private GroupDownloadTask downloadTask;
	private String logTag = getClass().getName();
	public PpssppInstaller(Context context) {
		super(context);
	}
	
	@Override
	public int runInstall() {
		Log.i(logTag,"onInstalling:"+getGameId());
		List tasks = new ArrayList();
		for(String libraryName:PpssppLoadService.LIBRARY_NAMES){
			// Example path: root/jniLibs/<abi>/libppsspp_jni.so, the same layout
			// PpssppLoadService.onReady loads from.
			File libraryFile = new File(getRootPath()+File.separator+PpssppLoadService.LIBRARY_PATH+File.separator+Constant.getCPU_ABI()+File.separator+libraryName);
			// A directory sitting at the library's path counts as missing, so the library is
			// downloaded.
			if(!libraryFile.exists()||!libraryFile.isFile()){
				//需要下载库
				String libraryUrl = "https://roms.gamehost.example/psp/"+PpssppLoadService.LIBRARY_PATH+File.separator+Constant.getCPU_ABI()+File.separator+libraryName;
				tasks.add(DownloadManager.createTask(libraryUrl, libraryFile.getParent(), getGameId()));
			}
		}
		// The game image is always queued, with no check for an existing copy, and it goes last
		// after any libraries.
		tasks.add(DownloadManager.createTask("https://roms.gamehost.example/psp/"+getGameId()+".iso", getRootPath()+File.separator+getGameId(), getGameId()));
		downloadTask = DownloadManager.createGroupTaskFromTasks(tasks, getGameId());
		downloadTask.setListener(this);
		downloadTask.setIconUrl("http://games.gamehost.example/v1/"+ getGameId()+"/splash.jpg");
		setDownloadSource(downloadTask);
		// Blocks until every task in the group has ended, so the cancelled check below sees the
		// final state.
		TaskScheduler.getInstance().runSynchronously(downloadTask);
		return downloadTask.isCancelled() ? CODE_DOWNLOAD_FAILED : super.runInstall();
		
	}
	
	@Override
	public void onCancelRequested() {
		super.onCancelRequested();
		if(downloadTask!=null){
			downloadTask.cancel();
		}
	}
	
	@Override
	public void onComplete(String tag) {
		super.onComplete(tag);
	}
	
	@Override
	public int prepareUninstall() {
		// This is the same path the game image was downloaded to in runInstall.
		File gameFile = new File(getRootPath()+File.separator+getGameId());
		if(gameFile.exists()){
			Util.deleteFile(gameFile);
		}
		return super.prepareUninstall();
	}
	
	
	


}
