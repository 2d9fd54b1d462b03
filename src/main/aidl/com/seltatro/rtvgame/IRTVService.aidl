package com.seltatro.rtvgame;

import com.seltatro.rtvgame.IRTVGame;

interface IRTVService {
    void ready(IRTVGame rtvGame, String diskPath);
    void end(String diskPath);
    void require(String diskPath, String uuid, in String[] keys);
    void update(String diskPath, String uuid, String key);
    void sloton(String diskPath, String uuid, int index);
    void auth(String diskPath, String uuid, int uid);
    void purchase(String diskPath, String uuid, String sn, String vi);
    String reinstall(String diskPath);
}
