package com.seltatro.ruulaitv.service;

interface IGamePackagesListener {
    void onReset(String info);
    void onJoin();
    void onLeave();
    void beforeSearch();
    void onUpdateSearch(String json);
    void afterSearch();
}
