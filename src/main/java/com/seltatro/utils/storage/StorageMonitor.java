/*
 * Finds storage volumes, measures their space, keeps a saved set of paths in shared preferences
 * and relays media mount broadcasts. create registers a StorageReceiver for mount, unmount and
 * removal intents and hands events to the listener, and stop unregisters it. listVolumes builds
 * StorageVolume objects from the platform volume list read by reflection, or on older releases
 * from vold.fstab mount lines, and adds a local volume when none matched primary external storage.
 * findWritableDir picks the directory used for each volume, and the size helpers fill in total and
 * free bytes.
 */
package com.seltatro.utils.storage;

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

/**
 * Helper class to handle external storage state changes
 */
public class StorageMonitor {
    private static final String TAG = StorageMonitor.class.getSimpleName();
    private Context context;

    private static StorageMonitor getInstance(){
        return StorageHolder.instance;
    }
    public static final String PREF_NAME = "game_path_list";
    private StorageReceiver receiver;
    private List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    /**
     * register your own StorageListener monitor to see external storage state changes
     */
    public static StorageMonitor create(Context context, StorageListener listener) {
        // Each call builds a new monitor with its own receiver. Every monitor returned must be
        // stopped separately.
        StorageMonitor monitor = new StorageMonitor();
        monitor.context = context;
        monitor.receiver = new StorageReceiver();
        monitor.receiver.setListener(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, and an intent with data only matches a filter
        // that lists its scheme, so without this line no event would arrive.
        filter.addDataScheme("file");
        // The receiver stays registered on this context until stop is called on the same monitor.
        monitor.context.registerReceiver(monitor.receiver, filter);
        return monitor;
    }


    /**
     * This throws if the receiver is already unregistered, so call it only once per create.
     */
    public void stop() {
        context.unregisterReceiver(receiver);
    }

    /**
     * calculate given path storage total size.
     *
     * @param path the path to calculate storage size.
     * @return the total size of the path storage in bytes
     */
    public static long getTotalSpace(String path) {
        File file = new File(path);
        StatFs stat = new StatFs(file.getPath());
        long totalBytes;
        // From API 18 StatFs reports bytes directly; before that the byte count is block size
        // times block count, e.g. 4096-byte blocks × 1000 blocks = 4,096,000 bytes, with the int
        // block size widened by the multiplication with the long count.
        if (Build.VERSION.SDK_INT >= 18) {
            totalBytes = stat.getTotalBytes();
        } else {
            long totalBlocks = stat.getBlockCount();
            totalBytes = stat.getBlockSize() * totalBlocks;
        }
        return totalBytes;
    }
    /**
     * Same steps as getTotalSpace, but counts only the blocks available to the app, so the result
     * is at most the total.
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path);
        StatFs stat = new StatFs(file.getPath());
        long availableBytes;
        if (Build.VERSION.SDK_INT >= 18) {
            availableBytes = stat.getAvailableBytes();
        } else {
            long availableBlocks = stat.getAvailableBlocks();
            availableBytes = stat.getBlockSize() * availableBlocks;
        }
        return availableBytes;
    }

    /**
     * Returns null, not an empty array, when no path was ever saved; array order follows the
     * stored set's iteration, not the save order. Static synchronized, so it shares the class lock
     * with savePath and removeMissingPaths.
     */
    public synchronized static String[] getSavedPaths(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        Set<String> pathSet = preferences.getStringSet("path", null);
        if(pathSet != null){
            return pathSet.toArray(new String[0]);
        }
        return null;
    }
    public synchronized static void savePath(Context context,String path){
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> pathSet = preferences.getStringSet("path", null);
        if(pathSet == null){
            pathSet = new HashSet<>();
        } else {
            // The stored set is copied before adding so the instance held by the preferences
            // object is not changed in place; saving the same path twice leaves one entry.
            pathSet = new HashSet<>(pathSet);
        }
        pathSet.add(path);
        editor.putStringSet("path",pathSet);
        editor.apply();

    }
    public synchronized static void removeMissingPaths(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> pathSet = preferences.getStringSet("path", null);
        if(pathSet != null) {
            // Works on a copy, dropping each path whose file no longer exists, then writes the
            // result back; when nothing was saved, the null set is written back unchanged.
            pathSet = new HashSet<>(pathSet);
            Iterator<String> iterator = pathSet.iterator();
            while (iterator.hasNext()){
                String path = iterator.next();
                File file = new File(path);
                if(!file.exists()){
                    iterator.remove();//remove missing path
                }
            }
        }
        editor.putStringSet("path",pathSet);
        editor.apply();
    }

    /**
     * get all the possible path on device
     *
     * @return the path list
     */
    public static List<StorageVolume> listVolumes(Context context) {
        // Set when a listed volume's path equals primary external storage; it decides whether the
        // fallback local volume is added at the end.
        boolean hasInternal = false;
        ArrayList<StorageVolume> storageVolumeList = new ArrayList<>();
        if (Build.VERSION.SDK_INT > 14) {
            StorageManager manager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            try {
                // getVolumeList and each element's getPath are reached by reflection since they
                // are not public API; a reflection failure ends the scan and keeps the volumes
                // gathered so far.
                Method method = StorageManager.class.getMethod("getVolumeList");
                method.setAccessible(true);
                Object[] volumeInstances = (Object[]) method.invoke(manager);
                if (volumeInstances != null) {
                    for (int i = 0; i < volumeInstances.length; i++) {
                        Object instance = volumeInstances[i];
                        String vPath = (String) instance.getClass().getMethod("getPath")
                                .invoke(instance);
                        StorageVolume volume = new StorageVolume();
                        File path = new File(vPath);
                        if (path.exists()) {
                            if (path.isDirectory()) {
                                // requires write permission
                                File writable = findWritableDir(path);
                                if (writable == null) continue;
                                volume.setPath(writable.getAbsolutePath());
                                try {
                                    // The state lookup is by reflection on the chosen path; if it
                                    // fails, state stays null and isMounted reports false.
                                    volume.state = (String)StorageManager.class.getMethod("getVolumeState",String.class).invoke(manager, volume.path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG,android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
                                // A path equal to primary external storage is local, any other is
                                // removable; the comparison uses the path after findWritableDir,
                                // so a chosen subdirectory of primary storage counts as removable.
                                if (volume.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    volume.setType(StorageVolume.TYPE_LOCAL);
                                    hasInternal = true;
                                } else if (!volume.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    volume.setType(StorageVolume.TYPE_REMOVABLE);
                                }
                                volume.setTotalSize(getTotalSpace(volume.getPath()));
                                volume.setAvailableSize(getAvailableSpace(volume.getPath()));
                                storageVolumeList.add(volume);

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
            storageVolumeList.trimToSize();
        } else {
            // Older releases: mount points come from lines of /system/etc/vold.fstab that start
            // with dev_mount; a missing or unreadable file leaves linesList null or only partly
            // filled.
            List<String> linesList = null;
            try {
                String fstabPath = Environment.getRootDirectory()
                        .getAbsoluteFile()
                        + File.separator + "etc" + File.separator + "vold.fstab";
                BufferedReader reader = new BufferedReader(new FileReader(fstabPath));
                String line;
                linesList = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("dev_mount")) linesList.add(line);
                }
                reader.close();

            } catch (FileNotFoundException e) {
                Logger.e(e);
            } catch (IOException e) {
                Logger.e(e);
            }
            // split lines into string array
            Pattern pattern = Pattern.compile("\\S+");
            for (int i = 0; linesList != null && i < linesList.size(); i++) {
                StorageVolume volume = new StorageVolume();
                Matcher matcher = pattern.matcher(linesList.get(i));
                List<String> tokens = new ArrayList<>();
                while (matcher.find())
                    tokens.add(matcher.group());
                // A line needs more than three whitespace-separated tokens and the third is the
                // mount point, e.g. "dev_mount sdcard /mnt/sdcard auto /devices/x" gives
                // /mnt/sdcard. Only existing paths are added, with no writable-directory search or
                // state lookup here.
                if (tokens.size() > 3) {
                    String[] result = tokens.toArray(new String[0]);
                    volume.setPath(result[2]);
                    if (volume.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        volume.setType(StorageVolume.TYPE_LOCAL);
                        hasInternal = true;
                    } else if (!volume.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        volume.setType(StorageVolume.TYPE_REMOVABLE);
                    }
                    if (new File(volume.getPath()).exists()) {
                        volume.setAvailableSize(getAvailableSpace(volume.getPath()));
                        volume.setTotalSize(getTotalSpace(volume.getPath()));
                        storageVolumeList.add(volume);
                    }
                }
            }
        }
        // This guarantees at least one local volume. If no listed volume matched primary external
        // storage, the usable directory findWritableDir picks there is used. Otherwise the
        // app-private "seltatro" directory is used.
        if (!hasInternal) {
            String path = null;
            File writable = findWritableDir(Environment.getExternalStorageDirectory());
            if (writable != null) {
                path = writable.getAbsolutePath();
            } else {
                File files = context.getDir("seltatro", Context.MODE_PRIVATE);
                path = files.getAbsolutePath();
            }
            StorageVolume volume = new StorageVolume();
            volume.setPath(path);
            volume.setType(StorageVolume.TYPE_LOCAL);
            // A failed size lookup is logged and leaves both sizes at 0, but the volume is still
            // added.
            try{
                volume.setAvailableSize(getAvailableSpace(volume.getPath()));
                volume.setTotalSize(getTotalSpace(volume.getPath()));
            } catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
            storageVolumeList.add(volume);
        }

        return storageVolumeList;
    }

    /**
     * Recursively find a writable (or at least readable) directory on storage
     * that can be used by this application to store data.
     */
    protected static File findWritableDir(File dir) {
        // A writable dir is returned as is. Otherwise children are checked in listFiles order: the
        // first writable child directory is returned, and the first that is only readable is
        // searched recursively with its result returned at once. E.g. for a non-writable /a with
        // children b (unreadable), c (readable) and d (writable), c is searched and d is never
        // looked at.
        if (!dir.canWrite()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        if (child.canWrite()) {
                            return child;
                        }
                        if (child.canRead()) {
                            return findWritableDir(child);
                        }
                    }
                }
            }
            // With no child chosen, a readable dir is still returned; null comes only when dir is
            // neither readable nor writable, so a recursive call, made only on a readable child,
            // never returns null.
            if (!(dir.canRead() || dir.canWrite()))
                return null;
        }
        return dir;
    }
    private static class StorageHolder{
        static StorageMonitor instance = new StorageMonitor();
    }


}
