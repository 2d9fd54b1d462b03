/*
 * Represents one storage volume that can hold game data. It pairs an id, a volume description and
 * a DiskType with a DiskStore that keeps the games found there. Nearly every game operation is
 * forwarded to that store. The three methods that take JSON from a volume's meta file lock on the
 * store first, and the search task calls addGame and addVolume from its background thread. toJson
 * combines the volume's size figures with whatever the store writes for the requested version.
 */
package com.seltatro.rtvservice.cache;

import android.util.Log;

import com.seltatro.rtvservice.game.DiskStore;
import com.seltatro.rtvservice.game.GameManager;
import com.seltatro.rtvservice.game.GamePackage;
import com.seltatro.utils.Util;
import com.seltatro.utils.storage.StorageVolume;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheDisk {
    private static final String TAG = CacheDisk.class.getSimpleName();

    /**
     * The codes set the order in which CacheManager lists disks: LOCAL first, then EXTERNAL, then
     * ANONYMOUS.
     */
    public enum DiskType {
        LOCAL(0), EXTERNAL(1), ANONYMOUS(2);
        private int code;

        DiskType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final DiskType type;
    private final String diskId;
    private DiskStore store;
    /**
     * Null for the anonymous disk, so getRoot and toJson need a disk built from a real volume.
     */
    private final StorageVolume diskInfo;

    public CacheDisk(String diskId, StorageVolume diskInfo, DiskType type) {
        this.diskId = diskId;
        this.diskInfo = diskInfo;
        this.type = type;
        // Created once, with this disk passed in, and never reassigned, so every delegating method
        // below can rely on it.
        this.store = new DiskStore(this);
    }

    public StorageVolume getDiskInfo() {
        return diskInfo;
    }

    public String getDiskId() {
        return diskId;
    }

    public File getRoot() {
        return new File(diskInfo.getPath());
    }

    public GameManager getGameManager() {
        return store.getGameManager();
    }

    protected String getPath() {
        return store.getPath();
    }

    protected void setPath(String path) {
        store.setPath(path);
    }

    /**
     * The volume figures are refreshed before the store drops the item, while addItem refreshes
     * after adding; both skip the refresh when there is no volume.
     */
    protected void deleteItem(String gameId) {
        if (diskInfo != null) {
            diskInfo.refresh();
        }
        store.deleteItem(gameId);
    }

    protected void addItem(String gameId) {
        store.addItem(gameId);
        if (diskInfo != null) {
            diskInfo.refresh();
        }
    }

    protected void rescan(String gameId) {
        store.rescan(gameId);
    }

    protected void refresh(String gameId) {
        store.refresh(gameId);
    }

    protected void invalidate(String gameId) {
        store.invalidate(gameId);
    }

    protected void reset(String gameId) {
        store.reset(gameId);
    }

    protected boolean containsGame(String gameId) {
        return store.containsGame(gameId);
    }

    protected void removeGame(String gameId) {
        store.removeGame(gameId);
    }

    protected void addGame(String rootPath, JSONObject jo) {
        synchronized (store) {
            store.addGame(rootPath, jo);
        }
    }

    public void addVolume(String rootPath, JSONObject jo) {
        synchronized (store) {
            store.addVolume(rootPath, jo);
        }
    }

    public void saveGame(String rootPath, JSONObject jo) throws IOException, JSONException {
        synchronized (store) {
            store.saveGame(rootPath, jo);
        }
    }

    protected GamePackage findGame(String gameId) {
        return store.findGame(gameId);
    }

    public DiskType getType() {
        return type;
    }

    /**
     * Any exception is logged and the partly filled object is still returned; for the anonymous
     * disk, the null volume fails right after the id is put, so only the id is listed.
     */
    public JSONObject toJson(int version) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", diskId);
            jo.put("title", diskInfo.getTitle());
            jo.put("remain", diskInfo.getRemainSize());
            jo.put("total", diskInfo.getTotalSize());
            // dataSize is the size of the RLDATA folder at the volume root, which is the folder
            // the search pattern looks for.
            File f = new File(this.getDiskInfo().getPath() + "/RLDATA");
            jo.put("dataSize", Util.getFileSizes(f));
            jo.put("deviceType", this.diskInfo.getDeviceType());
            this.store.fillJson(jo, version);
        } catch (Exception e) {
            Log.e(TAG, "error when transform into json", e);
        }
        return jo;
    }
}
