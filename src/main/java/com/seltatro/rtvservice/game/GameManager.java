package com.seltatro.rtvservice.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The games listed on one disk, by game id, in the order they were added.
 */
public class GameManager {
    /**
     * LinkedHashMap keeps insertion order; replacing an id keeps that id's original position.
     */
    private final Map<String, GamePackage> games = new LinkedHashMap<>();

    public synchronized boolean containsGame(String gameId) {
        return games.containsKey(gameId);
    }

    /**
     * A game already listed under the same id is replaced.
     */
    public GamePackage addGame(String rootPath, JSONObject jo) {
        return addGame(new GamePackage(rootPath, jo));
    }

    synchronized GamePackage addGame(GamePackage gp) {
        // Keyed by the id in the game's info; a later game with the same id replaces the earlier
        // one.
        games.put(gp.getGameId(), gp);
        return gp;
    }

    synchronized GamePackage findGame(String gameId) {
        return games.get(gameId);
    }

    synchronized GamePackage removeGame(String gameId) {
        return games.remove(gameId);
    }

    synchronized List<GamePackage> getGames() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(games.values());
    }
}
