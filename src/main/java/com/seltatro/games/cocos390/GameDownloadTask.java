/*
 * Installs a Cocos game by downloading it and unpacking it under the root path. runInstall backs
 * up the existing game folder, then queues downloads for any missing native library and for the
 * game zip as one group task. It runs that task synchronously, with this object as the listener.
 * onComplete then unzips the archive, deletes it, and removes the backup unless unzipping failed.
 * The result field that onComplete sets decides the code runInstall returns, and onCancelRequested
 * cancels the group task once it exists.
 */
package com.seltatro.games.cocos390;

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
import java.util.List;

public class GameDownloadTask extends GameInstallTask {
    private static final String TAG = GameDownloadTask.class.getSimpleName();

    private static final String BACKUP_SUFFIX = ".back";

    //<editor-fold desc="任务进度">

    @Override
    public int runInstall() {
        Log.d(TAG, "正在下载..." + getGameId());
        Log.d(TAG, "extraStr " + getExtra() + " | rootPath = " + getRootPath());
        String gamePath = getRootPath() + File.separator + getGameId();
        //为文件夹创建备份
        Util.backupFolder(new File(gamePath), BACKUP_SUFFIX);
        Log.d(TAG, "游戏存储路径 :" + gamePath);

        List tasks = new ArrayList<>();

        String url = null;
        File localFile = null;
        // Only libraries missing for the device's ABI are queued, so a library already on disk
        // under rootPath/jniLibs is not downloaded again.
        for (String lib : CocosLoadService.LIBRARY_NAMES) {
            localFile = new File(getRootPath() + File.separator + CocosLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI()
                    + File.separator + lib);
            if (!localFile.exists()) {
                url = "https://roms.gamecdn.example/cocos390/jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + lib;
                tasks.add(DownloadManager.createTask(url, localFile.getParent(), getGameId()));
            }
        }

        url = "https://roms.gamecdn.example/cocos390/" + getGameId() + ".zip";
        tasks.add(DownloadManager.createTask(url, gamePath, getGameId()));

        task = DownloadManager.createGroupTaskFromTasks(tasks, getGameId());
        task.setListener(this);

        task.setIconUrl("http://games.gamecdn.example/v1/" + getGameId() + "/splash.jpg");

        setDownloadSource(task);

        TaskScheduler.getInstance().runSynchronously(task);

        // A cancelled download comes first. Otherwise an unzip failure recorded by onComplete is
        // returned as is, and only a clean unzip goes on to the parent's install step.
        return task.isCancelled() ? CODE_DOWNLOAD_FAILED : result == CODE_INSTALL_FAILED ? result : super.runInstall();
    }

    //</editor-fold>

    GroupDownloadTask task;

    @Override
    public void onCancelRequested() {
        super.onCancelRequested();
        // task stays null until runInstall builds it, so a cancel before that point only reaches
        // the parent.
        if (task != null) task.cancel();
    }

    //<editor-fold desc="安装逻辑">

    public GameDownloadTask(Context context) {
        super(context);
    }

    @Override
    public void onComplete(String tag) {
        super.onComplete(tag);
        Log.d(TAG, "正在安装...");

        String gamePath = getRootPath() + File.separator + getGameId();
        String zipPath = gamePath + File.separator + getGameId() + ".zip";
        Log.d(TAG, "解压游戏文件路径： " + zipPath);
        File gameZip = new File(zipPath);

        // onComplete expects the archive at gamePath/gameId.zip. The zip is deleted in finally
        // whether or not unzipping succeeds, and on failure the backup is kept.
        try {
            Util.unzip(gameZip, gamePath);
        } catch (IOException e) {
            Log.d(TAG, "解压失败");
            result = CODE_INSTALL_FAILED;
        } finally {
            if (gameZip.exists() && gameZip.isFile()) {
                gameZip.delete();
            }
        }

        //删除备份
        if (result != CODE_INSTALL_FAILED) {
            Util.deleteFile(new File(gamePath), BACKUP_SUFFIX);
        }
    }

    //</editor-fold>

    @Override
    public int prepareUninstall() {
        // Removes the game's folder before the parent's uninstall step runs.
        File gameDir = new File(getRootPath() + File.separator + getGameId());
        if (gameDir.exists()){
            Util.deleteFile(gameDir);
        }
        return super.prepareUninstall();
    }
}
