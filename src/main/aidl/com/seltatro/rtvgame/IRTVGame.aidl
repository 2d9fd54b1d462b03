package com.seltatro.rtvgame;

interface IRTVGame {
    int playerCount();
    int playerLimit();
    boolean onJoin(String uuid);
    void onLeave(String uuid);
    void onKey(String uuid, String tn, String name);
    void onAuthenticated(String uuid, int resultCode, String message);
    void onPurchased(String uuid, String tn, String name);
    void onClose(String uuid);
}
