package com.seltatro.rtvservice.game;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game listed on a disk: its entry from meta.data (or from the package info of an offline
 * install), the RLDATA folder holding it, and its install state. The game's files live in the
 * folder named by its id under that RLDATA folder. A game listed in meta.data counts as installed;
 * an offline install sets it to INSTALLING until an install request finds its files.
 */
public class GamePackage {

    public enum GameState {
        INSTALLING, INSTALLED
    }

    private final String rootPath;
    private final JSONObject info;
    /**
     * Starts INSTALLED, as for a game read from meta.data.
     */
    private GameState state = GameState.INSTALLED;

    public GamePackage(String rootPath, JSONObject info) {
        this.rootPath = rootPath;
        this.info = info;
    }

    public String getGameId() {
        // Read from info on every call, so the key always follows the JSON.
        return info.optString("id");
    }

    public GameState getState() {
        return state;
    }

    public void setState(GameState state) {
        this.state = state;
    }

    public String getPath() {
        return rootPath + "/" + getGameId();
    }

    public boolean isInPlace() {
        // Counts as in place when the folder exists, whatever its contents.
        return new File(getPath()).isDirectory();
    }

    public JSONObject toJson() throws JSONException {
        // info is copied through its text, so the state key never lands in the stored entry.
        return new JSONObject(info.toString()).put("state", state.name());
    }
}
