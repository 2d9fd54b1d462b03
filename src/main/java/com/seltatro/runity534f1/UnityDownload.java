/*
 * Downloads a game for the module: onPendingInstalling backs up the existing game folder, queues
 * any missing native libraries and the game zip as one combined task, and starts it.
 * onDownloadCompletion passes the same folder and backup suffix to Util.deleteFile, and
 * onUnInstalling removes the game folder.
 */
package com.seltatro.runity534f1;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnityDownload extends ManagerTask {
    private static final String TAG = UnityDownload.class.getSimpleName();
    MultipleDownloadTask downloadTask;
    private static final String MODULE_NAME = "runity534f1";
    private static final String BACKUP_SUFFIX = ".back";

    public UnityDownload(Context context) {
        super(context);
    }

    @Override
    public int onPendingInstalling() {
        Log.d(TAG, "正在下载..." + getUuid());
        Log.d(TAG, "extraStr " + getExtra() + " | rootPath = " + getPath());

        String gameSavePath = getPath() + File.separator + getUuid();
        // Hands the existing game folder to Util.backupFolder with the ".back" suffix before any
        // download writes into it.
        Util.backupFolder(new File(gameSavePath), BACKUP_SUFFIX);
        Log.d(TAG, "游戏存储路径 :" + gameSavePath);

        // Every missing library is queued, and the game zip is always queued after them, so each
        // install downloads the game even if its folder already exists.
        List list = new ArrayList<>();
        for (String libraryName : UnityLoadService.LIBRARY_NAMES) {
            File soFile = new File(getPath() + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + libraryName);
            if (!soFile.exists()) {
                //下载动态链接库
                list.add(DownloadFactory.create("https://roms.vendor.example/" + MODULE_NAME + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + libraryName, soFile.getParent(), getUuid()));
            }
        }
        //下载游戏资源
        list.add(DownloadFactory.create("https://roms.vendor.example/" + MODULE_NAME + File.separator + getUuid() + ".zip", gameSavePath, getUuid()));

        //合并成一个下载任务
        downloadTask = DownloadFactory.create(list, getUuid());
        //下载事件的监听
        downloadTask.setOnDownloadListener(UnityDownload.this);
        downloadTask.setIconUrl("http://games.vendor.example/v1/" + getUuid() + "/splash.jpg");
        setTask(downloadTask);
        DownloadManager.getInstance().start(downloadTask);

        // A cancelled task reports 201; otherwise the parent's result is returned.
        if (downloadTask.isCancel()) {
            //任务被取消
            return 201;
        } else {
            return super.onPendingInstalling();
        }

    }

    @Override
    public void onCancelInstalling() {
        super.onCancelInstalling();
        // The task is null if cancelling happens before onPendingInstalling created it.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    //下载完成
    @Override
    public void onDownloadCompletion(String uuid) {
        super.onDownloadCompletion(uuid);
        Log.d(TAG, "正在安装...");
        String gameSavePath = getPath() + File.separator + getUuid();
        // Same path and suffix as the backup step, passed to Util.deleteFile once the downloads
        // complete.
        Util.deleteFile(new File(gameSavePath), BACKUP_SUFFIX);
    }

    @Override
    public int onUnInstalling() {
        //删除游戏资源
        File dir = new File(getPath() + File.separator + getUuid());
        // Removes only the game folder; the libraries under jniLibs stay in place.
        if (dir.exists()) {
            Util.deleteFile(dir);
        }
        return super.onUnInstalling();
    }
}
