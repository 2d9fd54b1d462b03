/*
 * Keeps the registry of known disks, keyed by an MD5 of the volume path or by anonymous, and
 * routes per-game operations to the right disk, falling back to the local disk when needed. A
 * search runs a DiskSearchTask over the disks. As each data folder is found, its encrypted
 * meta.data is parsed into games and volumes on that disk, and the whole listing is pushed to
 * SyntrolService and to the remote listener. currentDisk is shared state: selectDisk and hasGame
 * set it, while removeGame and getCurrentPath read it. Only rescanPath, refreshPath,
 * invalidatePath and resetGame lock this manager.
 */
package com.seltatro.rtvservice.cache;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.game.GamePackage;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Util;
import com.seltatro.utils.storage.StorageMonitor;
import com.seltatro.utils.storage.StorageVolume;
import com.seltatro.utils.encoder.Encoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    /**
     * This is a regex, not a literal name: the $ anchors it, so a directory matches when its
     * absolute path ends in RLDATA.
     */
    private static final String DATA_FOLDER = "RLDATA$";
    private Map<String, CacheDisk> disks;
    /**
     * addDisk sets this for the volume with device type 0. rescanPath and selectDisk need it to be
     * non-null when the given disk id is unknown.
     */
    private CacheDisk fallbackDisk;
    private CacheDisk currentDisk;
    private IGamePackagesListener listener;
    /**
     * True from onSearchStarted until onSearchFinished of the running task.
     */
    private boolean searching;
    /**
     * Non-null while a search runs; startSearch ignores further calls until onSearchFinished
     * clears it.
     */
    private DiskSearchTask searchTask;

    public CacheManager() {
        disks = new HashMap<>();
    }

    public static CacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public CacheDisk getCurrentDisk() {
        return currentDisk;
    }

    public String getCurrentPath() {
        return currentDisk != null ? currentDisk.getPath() : null;
    }

    public CacheDisk getFallbackDisk() {
        return fallbackDisk;
    }

    public void setFallbackDisk(CacheDisk fallbackDisk) {
        this.fallbackDisk = fallbackDisk;
    }

    public void setListener(IGamePackagesListener listener) {
        this.listener = listener;
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * An unknown disk id sends the rescan to the fallback disk instead.
     */
    public synchronized void rescanPath(String diskId, String gameId) {
        CacheDisk disk = disks.get(diskId);
        if (disk != null) {
            disk.rescan(gameId);
        } else {
            getFallbackDisk().rescan(gameId);
        }
    }

    /**
     * With an unknown id, the first disk whose game manager holds the game is refreshed; HashMap
     * order decides which one when several do.
     */
    public synchronized void refreshPath(String diskId, String gameId) {
        CacheDisk disk = disks.get(diskId);
        if (disk == null) {
            for (CacheDisk cachedDisk : disks.values()) {
                if (cachedDisk.getGameManager().containsGame(gameId)) {
                    cachedDisk.refresh(gameId);
                    break;
                }
            }
        } else {
            disk.refresh(gameId);
        }
    }

    /**
     * Unlike rescanPath and refreshPath, an unknown disk id does nothing here.
     */
    public synchronized void invalidatePath(String diskId, String gameId) {
        CacheDisk disk = disks.get(diskId);
        if (disk != null) {
            disk.invalidate(gameId);
        }
    }

    /**
     * 更新所有磁盘上的游戏状态
     */
    public synchronized void resetGame(String gameId) {
        // Every disk holding the game is reset, not just the first.
        for (CacheDisk disk : disks.values()) {
            if (disk.getGameManager().containsGame(gameId)) {
                disk.reset(gameId);
            }
        }
    }

    /**
     * With an empty id, path is checked against each disk's game list and the first match becomes
     * current; if none matches, the previous current disk stays. A non-empty unknown id makes
     * currentDisk null. Only a null currentDisk falls back to the fallback disk, and the chosen
     * disk's store then takes the path.
     */
    public void selectDisk(String diskId, String path) {
        if (TextUtils.isEmpty(diskId)) {
            for (CacheDisk disk : disks.values()) {
                if (disk.getGameManager().containsGame(path)) {
                    currentDisk = disk;
                    break;
                }
            }
        } else {
            currentDisk = disks.get(diskId);
        }
        if (currentDisk == null) {
            currentDisk = getFallbackDisk();
        }
        currentDisk.setPath(path);
    }

    /**
     * This also selects: it sets currentDisk as selectDisk does, but without the fallback. An
     * unknown id leaves currentDisk null and returns false, while an empty id with no match checks
     * the previously current disk.
     */
    public boolean hasGame(String diskId, String gameId) {
        if (TextUtils.isEmpty(diskId)) {
            for (CacheDisk disk : disks.values()) {
                if (disk.getGameManager().containsGame(gameId)) {
                    currentDisk = disk;
                    break;
                }
            }
        } else {
            currentDisk = disks.get(diskId);
        }
        return currentDisk != null ? currentDisk.containsGame(gameId) : false;
    }

    /**
     * Acts on whichever disk the last selectDisk or hasGame left current, and does nothing if
     * there is none.
     */
    public void removeGame(String gameId) {
        if (currentDisk != null) {
            currentDisk.removeGame(gameId);
        }
    }

    /**
     * 在所有磁盘中查找, 返回找到的第一个
     */
    public GamePackage findGame(String gameId) {
        GamePackage gp = null;
        // HashMap iteration order is unspecified, so when two disks hold the game either one may
        // be returned.
        for (CacheDisk disk : disks.values()) {
            gp = disk.findGame(gameId);
            if (gp != null) {
                break;
            }
        }
        return gp;
    }

    /**
     * 在指定磁盘中查找, 若没有找到, 则在所有磁盘中查找, 返回找到的第一个
     */
    public GamePackage findGameInDisk(String diskId, String gameId) {
        CacheDisk disk;
        GamePackage gp = null;
        if (!TextUtils.isEmpty(diskId) && (disk = disks.get(diskId)) != null) {
            gp = disk.findGame(gameId);
        }
        // A missing or unknown disk id, or a miss on the named disk, leads to this search over
        // every disk.
        if (gp == null) {
            for (CacheDisk d : disks.values()) {
                gp = d.findGame(gameId);
                if (gp != null) {
                    break;
                }
            }
        }
        return gp;
    }

    /**
     * The id is the MD5 of the volume path, so adding the same path again replaces the earlier
     * CacheDisk, and a null volume always yields the key anonymous. Device type 0 gives a LOCAL
     * disk that also becomes the fallback; any other type gives an EXTERNAL disk.
     */
    public CacheDisk addDisk(StorageVolume volume) {
        CacheDisk disk;
        if (volume != null) {
            if (volume.getDeviceType() == 0) {
                disk = new CacheDisk(Util.EncodeMD5(volume.getPath()), volume, CacheDisk.DiskType.LOCAL);
                setFallbackDisk(disk);
            } else {
                disk = new CacheDisk(Util.EncodeMD5(volume.getPath()), volume, CacheDisk.DiskType.EXTERNAL);
            }
        } else {
            disk = new CacheDisk("anonymous", null, CacheDisk.DiskType.ANONYMOUS);
        }
        disks.put(disk.getDiskId(), disk);
        return disk;
    }

    /**
     * The key is derived the same way addDisk derives it. currentDisk and fallbackDisk keep the
     * removed disk if they pointed to it.
     */
    public void removeDisk(String path) {
        disks.remove(Util.EncodeMD5(path));
    }

    public void clearDisks() {
        disks.clear();
    }

    public void search(final Context context) throws RemoteException {
        // The map values are copied into an array, so the background task does not iterate the
        // live map.
        startSearch(context, disks.values().toArray(new CacheDisk[0]));
    }

    /**
     * The parameter shadows the disks field. When a task already exists, the call returns without
     * searching these disks.
     */
    public void startSearch(final Context context, CacheDisk... disks) throws RemoteException {
        if (searchTask == null) {
            searchTask = new DiskSearchTask(DATA_FOLDER);
            // AsyncTask runs onSearchStarted and onSearchFinished on the main thread, and
            // onPathFound on the worker thread from within doInBackground.
            searchTask.setListener(new DiskSearchTask.SearchListener() {
                @Override
                public void onSearchStarted() {
                    searching = true;
                    // A remote listener that fails is set to null, here and in the handlers below,
                    // so later callbacks skip it.
                    try {
                        if (listener != null) {
                            listener.beforeSearch();
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                }

                @Override
                public void onPathFound(CacheDisk disk, String path) {
                    // The folder is remembered through StorageMonitor before parsing, so it is
                    // kept even when meta.data is missing or unreadable.
                    StorageMonitor.savePath(context, path);
                    String content;
                    try {
                        // meta.data holds a JSON object with optional games and volumes arrays.
                        // Each game entry is added to the disk that owns this path, then each
                        // volume entry is added. A null result from decryption is only logged.
                        content = Encoder.readEncryptedFile(path + "/meta.data");
                        if (content != null) {
                            JSONObject jRoot = new JSONObject(content);
                            String version = jRoot.optString("version");
                            Log.i(TAG, "meta.data version is " + version);
                            // 游戏解析
                            JSONArray jGames = jRoot.optJSONArray("games");
                            if (jGames != null) {
                                for (int i = 0; i < jGames.length(); i++) {
                                    JSONObject game = jGames.getJSONObject(i);
                                    disk.addGame(path, game);
                                }
                            }
                            // 磁盘信息解析
                            JSONArray jVolumes = jRoot.optJSONArray("volumes");
                            if (jVolumes != null) {
                                for (int i = 0; i < jVolumes.length(); i++) {
                                    JSONObject volume = jVolumes.getJSONObject(i);
                                    disk.addVolume(path, volume);
                                }
                            }
                        } else {
                            Log.e(TAG, "解密失败");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "文件读取失败");
                    } catch (JSONException e) {
                        Log.e(TAG, "不是标准Json格式");
                    }
                    // This runs even when parsing failed, so clients receive the current listing
                    // after every folder found.
                    try {
                        // Pushes to SyntrolService first, then sends the listener the JSON for all
                        // disks, not just this folder.
                        SyntrolService.getInstance().syncToAll();
                        if (listener != null) {
                            listener.onUpdateSearch(toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                }

                @Override
                public void onSearchFinished(int result) {
                    // Clearing searchTask lets the next startSearch build a new task, because an
                    // AsyncTask can be executed only once.
                    searching = false;
                    searchTask = null;

                    try {
                        SyntrolService.getInstance().syncToAll();
                        if (listener != null) {
                            listener.onUpdateSearch(toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }

                    // afterSearch is sent only after the final listing, and the Syntrol handler is
                    // resumed last.
                    try {
                        if (listener != null) {
                            listener.afterSearch();
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "gamepackages listener is error!");
                        listener = null;
                        new RemoteException("remote error");
                    }
                    SyntrolService.getInstance().onResumeSyntrolHandler();
                }
            });

            searchTask.execute(disks);
        }
    }

    /**
     * Only disks whose volume root no longer exists are dropped; currentDisk and fallbackDisk are
     * not cleared here.
     */
    public void checkMissingDisks() {
        Iterator<CacheDisk> it = disks.values().iterator();
        while (it.hasNext()) {
            CacheDisk disk = it.next();
            if (disk.getDiskInfo() != null && !new File(disk.getDiskInfo().getPath()).exists()) {
                // Removing through the iterator avoids a ConcurrentModificationException. The
                // anonymous disk has no diskInfo and stays.
                it.remove();
            }
        }
    }

    /**
     * Each disk runs deleteItem or addItem in turn, and each refreshes its volume figures when it
     * has a volume.
     */
    public void deleteFromAll(String gameId) {
        for (CacheDisk disk : disks.values()) {
            disk.deleteItem(gameId);
        }
    }

    public void addToAll(String gameId) {
        for (CacheDisk disk : disks.values()) {
            disk.addItem(gameId);
        }
    }

    public JSONArray toJsonArray(int version) {
        JSONArray ja = new JSONArray();

        // The entries are sorted as a copy, so the map itself is left untouched.
        List<Map.Entry<String, CacheDisk>> entries = new ArrayList<>(disks.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<String, CacheDisk>>() {
            @Override
            public int compare(Map.Entry<String, CacheDisk> o1, Map.Entry<String, CacheDisk> o2) {
                return compareEntries(o1, o2);
            }

            public int compareEntries(Map.Entry<String, CacheDisk> x, Map.Entry<String, CacheDisk> y) {
                // Subtraction cannot overflow because the codes run from 0 to 2. Collections.sort
                // is stable, so disks of the same type keep their HashMap order.
                return x.getValue().getType().getCode() - y.getValue().getType().getCode();
            }
        });

        for (Map.Entry<String, CacheDisk> entry : entries) {
            // A disk whose JSON throws is left out, and the rest are still listed.
            try {
                ja.put(entry.getValue().toJson(version));
            } catch (Exception e) {
                Log.e(TAG, "disk:" + entry.getValue().getDiskId() + " to json error", e);
            }
        }

        return ja;
    }

    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            // Always reads the singleton's disks at listing version 1; if that fails, the object
            // has no disks key.
            jObj.put("disks", getInstance().toJsonArray(1));
        } catch (Exception e) {
            Log.e(TAG, "games package error", e);
        }
        return jObj;
    }

    /**
     * Holder class: the JVM creates the singleton when getInstance first touches this class.
     */
    static class InstanceHolder {
        static CacheManager INSTANCE = new CacheManager();
    }
}
