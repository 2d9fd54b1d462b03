/*
 * Installs a game for one of five emulator cores. onPendingInstalling reads the "core" entry from
 * the extra string, rejects a core missing from TYPE_MAP, queues downloads for any missing shared
 * library, core library and game archive, and runs them as one combined task. The three maps share
 * the same core names as keys and give the remote folder, the archive suffix and the core library
 * file. onDownloadCompletion relies on needsExtract and archivePath, which onPendingInstalling
 * sets first; it unzips and deletes the archive and records an unzip failure in resultCode, which
 * onPendingInstalling then returns.
 */
package com.seltatro.rlsimulator;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RLSimulatorTask extends ManagerTask {
    private static final String TAG = RLSimulatorTask.class.getSimpleName();
    /**
     * Combined download task for the current install, kept so onCancelInstalling can cancel it; it
     * stays null when onPendingInstalling returns early for an unknown core.
     */
    MultipleDownloadTask downloadTask;
    /**
     * Absolute path of the game archive, set by onPendingInstalling and read by
     * onDownloadCompletion to unzip and then delete it.
     */
    String archivePath;
    //模拟器类型的map表
    public static final Map<String, String> TYPE_MAP = new HashMap<String, String>() {
        {
            // Each value ends with a slash because it is joined directly to "jniLibs" or to the
            // uuid when URLs are built.
            put("fceumm", "fc/");
            put("fb_alpha", "arcade/");
            put("pcsx_rearmed", "ps1/");
            put("snes9x_next", "sfc/");
            put("meteor", "gba/");
        }
    };

    //后缀名的map表
    public static final Map<String, String> SUFFIX_MAP = new HashMap<String, String>() {
        {
            // Suffix used both for the local archive name and for the remote file name.
            put("fceumm", ".zip");
            put("fb_alpha", ".zip");
            put("pcsx_rearmed", ".zip");
            put("snes9x_next", ".zip");
            put("meteor", ".gba");
        }
    };

    //不同模拟器的.so文件的map表
    public static final Map<String, String> CORE_MAP = new HashMap<String, String>() {
        {
            put("fceumm", "fceumm_libretro_android.so");
            put("fb_alpha", "fb_alpha_libretro_android.so");
            put("pcsx_rearmed", "pcsx_rearmed_libretro_android.so");
            put("snes9x_next", "snes9x_next_libretro_android.so");
            put("meteor", "meteor_libretro_android.so");
        }
    };


    public RLSimulatorTask(Context context) {
        super(context);
    }

    //是否需要解压
    boolean needsExtract = false;


    //正在下载中
    @Override
    public int onPendingInstalling() {


        Log.i(TAG, "onInstalling:" + getUuid());
        List list = new ArrayList<>();
        Map map = Util.parseGetStrings(getExtra());
        String selectCore = (String) map.get("core");//需要使用的核心
        //核心参数在map中不存在，就通知安装失败
        if (selectCore == null || TYPE_MAP.get(selectCore) == null) {
            popNotice("安装失败", null, null);
            // Nothing is queued for an absent or unknown core; the task ends at once with code
            // 201.
            resultCode = 201;
            return 201;
        } else {

            //检查所需的so库
            File moduleDir = new File(getPath());
            for (String libraryName : RALoadService.LIBRARY_NAMES) {
                // Shared libraries are looked for beside the module directory, under the parent of
                // getPath, while the core below lives under getPath itself; each entry that is
                // missing or not a plain file is queued with its folder as the destination.
                File soFile = new File(moduleDir.getParent() + File.separator + "retroarch" + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + libraryName);
                //如果文件不存在则下载
                if (!soFile.exists() || !soFile.isFile()) {
                    list.add(DownloadFactory.create("https://roms.vendor.example/retroarch" + "/jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + libraryName, soFile.getParent(), getUuid()));
                }
            }

            //检查所需自带的core
            File coreFile = new File(getPath() + File.separator + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + CORE_MAP.get(selectCore));
            //如果文件不存在则下载
            if (!coreFile.exists() || !coreFile.isFile()) {
                list.add(DownloadFactory.create("https://roms.vendor.example/" + TYPE_MAP.get(selectCore) + "jniLibs" + File.separator + Constant.getCPU_ABI() + File.separator + CORE_MAP.get(selectCore), coreFile.getParent(), getUuid()));
            }
            //检查游戏资源
            File archiveFile = new File(getPath() + File.separator + getUuid(), getUuid() + SUFFIX_MAP.get(selectCore));
            // For core "meteor" and uuid "abc", the archive is <path>/abc/abc.gba and is fetched
            // from the "gba/" folder as "abc.gba".
            archivePath = archiveFile.getAbsolutePath();
            //游戏资源不存在就下载
            if (!archiveFile.exists() || !archiveFile.isFile()) {
                list.add(DownloadFactory.create("https://roms.vendor.example/" + TYPE_MAP.get(selectCore) + getUuid() + SUFFIX_MAP.get(selectCore), archiveFile.getParent(), getUuid()));
            }

            //部分模拟器需要解压
            if (selectCore.equals("fb_alpha") || selectCore.equals("pcsx_rearmed") || selectCore.equals("snes9x_next")) {
                // Only these three cores get their archive extracted; "fceumm" keeps its .zip and
                // "meteor" its .gba as downloaded.
                needsExtract = true;
            }
            //合并成一个下载任务
            downloadTask = DownloadFactory.create(list, getUuid());
            downloadTask.setIconUrl("http://games.vendor.example/v1/" + getUuid() + "/splash.jpg");
            //下载事件的监听
            downloadTask.setOnDownloadListener(RLSimulatorTask.this);
            setTask(downloadTask);
            DownloadManager.getInstance().start(downloadTask);
            // A cancelled task reports 201; otherwise an unzip failure recorded by
            // onDownloadCompletion takes precedence over the parent's result.
            if (downloadTask.isCancel()) {
                //任务被取消
                return 201;
            } else {
                return resultCode == RESULT_UNZIP_FAILED ? resultCode : super.onPendingInstalling();
            }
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

        //部分模拟器才需要解压
        if (needsExtract) {
            Log.v("RetroArch arcade", archivePath);
            File file = new File(archivePath);
            try {
                // Extracts into the archive's own folder, <path>/<uuid>.
                Util.unzip(file, file.getParent());
            } catch (IOException e) {
                Log.d(TAG, "解压失败");

                resultCode = RESULT_UNZIP_FAILED;
            } finally {
                // The archive is deleted whether or not extraction succeeded, so a failed install
                // leaves no archive and the next install downloads it again.
                Util.deleteFile(file);
            }
        }

    }

    @Override
    public int onUnInstalling() {
        //删除游戏资源
        File dir = new File(getPath() + File.separator + getUuid());
        // Only the game folder is removed; the core and shared libraries stay in place.
        if (dir.exists()) {
            Util.deleteFile(dir);
        }
        return super.onUnInstalling();
    }
}
