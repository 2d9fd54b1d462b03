/*
 * Finds the storage volumes the app can write game data to, measures their size in bytes, and
 * keeps a persisted set of game paths. listAvaliableStorage lists volumes through StorageManager's
 * getVolumeList by reflection above API 14, or by parsing the system vold.fstab below it. It turns
 * each volume into an ExternalStorageInfo via findWritableDir and the two StatFs size helpers, and
 * adds a local fallback when no volume matches the primary external storage directory.
 * registerReceiver hooks a MediaMountReceiver to mount, removal and unmount broadcasts, and
 * unregisterReceiver must later be called on the instance it returned. The three synchronized
 * game-path methods share one SharedPreferences file and one string-set key.
 */
package com.seltatro.utils.externalstorage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.seltatro.utils.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageHelper {

    /**
     * Preferences file name shared by the game-path methods, which all read and write the "path"
     * string set in it.
     */
    public static final String GAME_PATH_LIST_PREFS = "game_path_list";
    private static final String TAG = ExternalStorageHelper.class.getSimpleName();

    private Context context;
    private MediaMountReceiver receiver;
    private List<String> gamePathList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization runs only once, so only one such instance is made.
     */
    private static class InstanceHolder {
        static ExternalStorageHelper INSTANCE = new ExternalStorageHelper();
    }

    private static ExternalStorageHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates a fresh helper on each call instead of the shared instance, registers a
     * MediaMountReceiver that forwards events to storageListener, and returns the helper so the
     * caller can later unregister that same receiver.
     */
    public static ExternalStorageHelper registerReceiver(Context context, ExternalStorageListener storageListener) {
        ExternalStorageHelper instance = new ExternalStorageHelper();
        instance.context = context;
        instance.receiver = new MediaMountReceiver();
        instance.receiver.setListener(storageListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry the mount point as a file: URI, so without this data scheme the
        // filter would match none of them.
        filter.addDataScheme("file");
        instance.context.registerReceiver(instance.receiver, filter);
        return instance;
    }

    /**
     * Must be called on the instance returned by registerReceiver, since context and receiver are
     * only set there.
     */
    public void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Returns the filesystem's total bytes. From API 18 StatFs reports bytes directly; older
     * releases multiply block count by block size in long, so 4,194,304 blocks × 4096 =
     * 17,179,869,184 does not overflow int.
     */
    public static long getExternalStorageTotalSize(String path) {
        File file = new File(path);
        long totalSize = 0;
        StatFs stat = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalSize = stat.getTotalBytes();
        } else {
            long blockCount = stat.getBlockCount();
            long blockSize = stat.getBlockSize();
            totalSize = blockCount * blockSize;
        }
        return totalSize;
    }

    /**
     * The result is in bytes. Below API 18 it is available blocks times block size, e.g.
     * 2,048,000 × 4096 = 8,388,608,000 bytes.
     */
    public static long getExternalStorageAvaliableSize(String path) {
        File file = new File(path);
        long size = 0;
        StatFs stat = new StatFs(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            size = stat.getAvailableBytes();
        } else {
            long availableBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            size = availableBlocks * blockSize;
        }
        return size;
    }

    /**
     * Returns the stored paths as an array in the set's unspecified iteration order, or null when
     * nothing has been stored yet. MODE_MULTI_PROCESS makes the preferences reload from disk, so
     * writes from another process are seen.
     */
    public static synchronized String[] getGamePathList(Context context) {
        SharedPreferences gamePathListPrefs = context.getSharedPreferences(GAME_PATH_LIST_PREFS, Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        Set<String> gamePathSet = gamePathListPrefs.getStringSet("path", null);
        return gamePathSet != null ? gamePathSet.toArray(new String[]{}) : null;
    }

    /**
     * Adds gamePath to the stored set; adding a path that is already present changes nothing.
     */
    public static synchronized void putGamePathList(Context context, String gamePath) {
        SharedPreferences gamePathListPrefs = context.getSharedPreferences(GAME_PATH_LIST_PREFS, Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = gamePathListPrefs.edit();
        Set<String> gamePathSet = gamePathListPrefs.getStringSet("path", null);
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        if (gamePathSet == null)
            gamePathSet = new HashSet<String>();
        else
            gamePathSet = new HashSet<String>(gamePathSet);
        gamePathSet.add(gamePath);
        editor.putStringSet("path", gamePathSet);
        // apply writes to disk asynchronously; synchronized only orders calls within this process.
        editor.apply();
    }

    /**
     * Drops every stored path whose file no longer exists, e.g. {"/a/game1", "/a/game2"} with only
     * game2 on disk becomes {"/a/game2"}.
     */
    public static synchronized void syncGamePathList(Context context) {
        SharedPreferences gamePathListPrefs = context.getSharedPreferences(GAME_PATH_LIST_PREFS, Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = gamePathListPrefs.edit();
        Set<String> gamePathSet = gamePathListPrefs.getStringSet("path", null);
        if (gamePathSet != null) {
            // Copied before iter.remove, because the set from getStringSet may not be changed.
            gamePathSet = new HashSet<String>(gamePathSet);
            for (Iterator<String> iter = gamePathSet.iterator(); iter.hasNext();) {
                String gamePath = iter.next();
                File gameFile = new File(gamePath);
                if (!gameFile.exists()) {
                    iter.remove();
                }
            }
        }
        editor.putStringSet("path", gamePathSet);
        editor.apply();
    }

    /**
     * Each entry has a normalised path, a title and type from setType, and byte sizes. When the
     * method returns normally, the list holds at least one TYPE_LOCAL entry, either found here or
     * added by the fallback below.
     */
    public static List<ExternalStorageInfo> listAvaliableStorage(Context context) {
        ArrayList<ExternalStorageInfo> storages = new ArrayList<ExternalStorageInfo>();
        BufferedReader bufferedReader = null;
        List<String> fstabLines = null;
        boolean isLocalDevice = false;
        // Above API 14 the hidden StorageManager.getVolumeList is reached by reflection. An
        // exception from a reflective call, or the IllegalArgumentException StatFs raises for a
        // path it cannot query, ends the loop but keeps the entries already added.
        if (Build.VERSION.SDK_INT > 14) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
                getVolumeList.setAccessible(true);
                Object[] volumeList = (Object[]) getVolumeList.invoke(storageManager);
                if (volumeList != null) {
                    for (int i = 0; i < volumeList.length; i++) {
                        Object storageVolume = volumeList[i];
                        Method getPath = storageVolume.getClass().getMethod("getPath");
                        String path = (String) getPath.invoke(storageVolume);
                        ExternalStorageInfo externalInfo = new ExternalStorageInfo();
                        File volumeFile = new File(path);
                        // Volumes that are missing or are not directories are skipped;
                        // findWritableDir may return the volume or a subdirectory, so the entry's
                        // path can lie deeper than the mount point.
                        if (volumeFile.exists() && volumeFile.isDirectory()) {
                            File writableDir = findWritableDir(volumeFile);
                            if (writableDir != null) {
                                externalInfo.setPath(writableDir.getAbsolutePath());
                                try {
                                    // State is looked up for the entry's path, which after
                                    // findWritableDir may differ from the volume root; a failure
                                    // leaves state null, so isMounted returns false.
                                    Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                                    externalInfo.state = (String) getVolumeState.invoke(storageManager, externalInfo.path);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Log.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());
                                // An entry is local only when its path equals the primary external
                                // storage directory exactly; a writable subdirectory of it is
                                // typed external.
                                if (externalInfo.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    externalInfo.setType(ExternalStorageInfo.TYPE_LOCAL);
                                    isLocalDevice = true;
                                } else if (!externalInfo.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    externalInfo.setType(ExternalStorageInfo.TYPE_EXTERNAL);
                                }
                                externalInfo.setTotalSize(getExternalStorageTotalSize(externalInfo.getPath()));
                                externalInfo.setAvaliableSize(getExternalStorageAvaliableSize(externalInfo.getPath()));
                                storages.add(externalInfo);
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            storages.trimToSize();
        } else {
            // Below API 15 mount points come from the system vold.fstab; a missing file leaves
            // fstabLines null, and a read error leaves it partly filled, and the loop below uses
            // what it has.
            try {
                bufferedReader = new BufferedReader(new FileReader(
                        Environment.getRootDirectory().getAbsoluteFile() + File.separator + "etc" + File.separator + "vold.fstab"));
                fstabLines = new ArrayList<String>();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.startsWith("dev_mount")) {
                        fstabLines.add(line);
                    }
                }
                bufferedReader.close();
            } catch (FileNotFoundException e) {
                Logger.e(e);
            } catch (IOException e) {
                Logger.e(e);
            }
            // Each dev_mount line is split on whitespace and its third token is the mount point,
            // e.g. "dev_mount sdcard /mnt/sdcard auto /dev/x" gives "/mnt/sdcard"; lines with
            // three or fewer tokens are skipped.
            Pattern pattern = Pattern.compile("\\S+");
            for (int i = 0; fstabLines != null && i < fstabLines.size(); i++) {
                String line = fstabLines.get(i);
                ExternalStorageInfo externalInfo = new ExternalStorageInfo();
                Matcher m = pattern.matcher(line);
                List<String> tokens = new ArrayList<String>();
                while (m.find()) {
                    tokens.add(m.group());
                }
                if (tokens.size() > 3) {
                    String[] lineElements = tokens.toArray(new String[tokens.size()]);
                    externalInfo.setPath(lineElements[2]);
                    if (externalInfo.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        externalInfo.setType(ExternalStorageInfo.TYPE_LOCAL);
                        isLocalDevice = true;
                    } else if (!externalInfo.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        externalInfo.setType(ExternalStorageInfo.TYPE_EXTERNAL);
                    }
                    // Unlike the reflection branch, the path is not passed through findWritableDir
                    // and state is never set, so isMounted is false for these entries.
                    if (new File(externalInfo.getPath()).exists()) {
                        externalInfo.setAvaliableSize(getExternalStorageAvaliableSize(externalInfo.getPath()));
                        externalInfo.setTotalSize(getExternalStorageTotalSize(externalInfo.getPath()));
                        storages.add(externalInfo);
                    }
                }
            }
        }
        // A fallback local entry. If no writable dir is found under primary storage, the app's
        // private "app_seltatro" dir is used. A size failure is only logged, and the entry is added
        // with zero sizes.
        if (!isLocalDevice) {
            String externalStoragePath = null;
            File dir = Environment.getExternalStorageDirectory();
            File writableDir = findWritableDir(dir);
            if (writableDir != null) {
                externalStoragePath = writableDir.getAbsolutePath();
            } else {
                externalStoragePath = context.getDir("seltatro", Context.MODE_PRIVATE).getAbsolutePath();
            }
            ExternalStorageInfo externalInfo = new ExternalStorageInfo();
            externalInfo.setPath(externalStoragePath);
            externalInfo.setType(ExternalStorageInfo.TYPE_LOCAL);
            try {
                externalInfo.setAvaliableSize(getExternalStorageAvaliableSize(externalInfo.getPath()));
                externalInfo.setTotalSize(getExternalStorageTotalSize(externalInfo.getPath()));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            storages.add(externalInfo);
        }
        return storages;
    }

    /**
     * Returns file itself if writable. Otherwise it walks the children in listFiles order and
     * returns the first writable directory; at the first readable but unwritable directory it
     * returns the recursion into it, which may be null, without trying later siblings. With no
     * such child it returns file when readable and null otherwise. E.g. an unwritable /storage/x
     * with children a (unreadable) and b (writable) gives /storage/x/b.
     */
    protected static File findWritableDir(File file) {
        if (!file.canWrite()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (f.canWrite()) {
                            file = f;
                            return file;
                        } else if (f.canRead()) {
                            file = findWritableDir(f);
                            return file;
                        }
                    }
                }
            }
            if (!(file.canRead() | file.canWrite())) {
                file = null;
            }
        }
        return file;
    }
}
