package com.seltatro.rtvservice.game;

import com.seltatro.rtvservice.BroadcastSender;
import com.seltatro.rtvservice.cache.CacheDisk;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.encoder.Encoder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one CacheDisk knows: the games listed on it, the volume entries of its meta.data, and the
 * path (game id) of the game running from it.
 */
public class DiskStore {
    private final CacheDisk disk;
    private final GameManager gameManager = new GameManager();
    /**
     * Volume entries in the order they were added, kept apart from the games and written out as
     * they are by fillJson.
     */
    private final JSONArray volumes = new JSONArray();
    /** Games taken off the list while they are updated, until addItem puts them back. */
    private final Map<String, GamePackage> updating = new HashMap<>();
    /**
     * Null while no game runs from this disk.
     */
    private String path;

    public DiskStore(CacheDisk disk) {
        this.disk = disk;
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public GamePackage addGame(String rootPath, JSONObject jo) {
        return gameManager.addGame(rootPath, jo);
    }

    public void addVolume(String rootPath, JSONObject jo) {
        // rootPath is not used; every volume goes into the one array, duplicates included.
        volumes.put(jo);
    }

    /**
     * Lists the game in rootPath's meta.data, so that the next search finds it; the version, the
     * volumes and the other games listed there stay.
     */
    public void saveGame(String rootPath, JSONObject jo) throws IOException, JSONException {
        String file = rootPath + "/meta.data";
        // A missing file starts from an empty root. An existing file is decrypted and parsed, and
        // a parse failure throws JSONException before anything is written.
        JSONObject root = new File(file).isFile() ? new JSONObject(Encoder.readEncryptedFile(file)) : new JSONObject();
        JSONArray listed = root.optJSONArray("games");
        JSONArray games = new JSONArray();
        for (int i = 0; listed != null && i < listed.length(); i++) {
            // Drops any entry with the same id, so saving a game twice leaves a single entry for
            // it.
            if (!jo.optString("id").equals(listed.getJSONObject(i).optString("id"))) {
                games.put(listed.get(i));
            }
        }
        // The saved game is always placed last.
        root.put("games", games.put(jo));
        Encoder.writeEncryptedFile(file, root.toString());
    }

    public GamePackage findGame(String gameId) {
        return gameManager.findGame(gameId);
    }

    /**
     * True only for a listed game that is installed, so that it can be launched.
     */
    public boolean containsGame(String gameId) {
        GamePackage gp = findGame(gameId);
        // An INSTALLING game is listed but cannot be launched.
        return gp != null && gp.getState() == GamePackage.GameState.INSTALLED;
    }

    /**
     * The game no longer runs from this disk; it stays listed.
     */
    public void removeGame(String gameId) {
        if (gameId != null && gameId.equals(path)) {
            path = null;
        }
    }

    /**
     * A listed game whose files are in place becomes installed, and ACTION_SYNTROL_GAME_ADD is
     * broadcast for it.
     */
    public void rescan(String gameId) {
        GamePackage gp = findGame(gameId);
        // While the folder is missing, nothing is broadcast and the state is left as it was.
        if (gp != null && gp.isInPlace()) {
            gp.setState(GamePackage.GameState.INSTALLED);
            BroadcastSender.broadcastWithPath(SyntrolService.getInstance(),
                    "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD", gameId);
        }
    }

    /**
     * The state follows the files again: installed when they are in place, else installing.
     */
    public void refresh(String gameId) {
        GamePackage gp = findGame(gameId);
        if (gp != null) {
            gp.setState(gp.isInPlace() ? GamePackage.GameState.INSTALLED
                    : GamePackage.GameState.INSTALLING);
        }
    }

    public void invalidate(String gameId) {
        GamePackage gp = findGame(gameId);
        if (gp != null) {
            // Marks the game as not ready whatever its files; refresh or rescan makes it installed
            // again.
            gp.setState(GamePackage.GameState.INSTALLING);
        }
    }

    public void reset(String gameId) {
        invalidate(gameId);
    }

    /**
     * A game being installed stays listed.
     */
    public void deleteItem(String gameId) {
        GamePackage gp = findGame(gameId);
        // The removed game is kept in updating, so addItem restores the same object with its
        // state.
        if (gp != null && gp.getState() != GamePackage.GameState.INSTALLING) {
            updating.put(gameId, gameManager.removeGame(gameId));
        }
    }

    public void addItem(String gameId) {
        // An id that is unknown or already restored does nothing.
        GamePackage gp = updating.remove(gameId);
        if (gp != null) {
            gameManager.addGame(gp);
        }
    }

    public void fillJson(JSONObject jo, int version) throws JSONException {
        JSONArray games = new JSONArray();
        // getGames returns a copy, so games added or removed meanwhile do not disturb the loop.
        for (GamePackage gp : gameManager.getGames()) {
            // Each entry is the game's info plus its current state.
            games.put(gp.toJson());
        }
        jo.put("games", games);
        jo.put("volumes", volumes);
    }
}
