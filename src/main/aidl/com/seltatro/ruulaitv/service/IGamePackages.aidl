package com.seltatro.ruulaitv.service;

import com.seltatro.ruulaitv.service.IGamePackagesListener;

interface IGamePackages {
    void init(IGamePackagesListener listener);
    boolean installOffline(String file, String packageInfo);
    String syncData();
    boolean isSearching();
    boolean heartbeat();
}
