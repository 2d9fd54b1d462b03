/*
 * Watches the app's data directory "/data/data/<pkgName>" for a delete event and, on the first
 * one, stops watching and calls exit on the WatchDog.
 */
package com.seltatro.rtvservice.watchdog;

import android.os.FileObserver;

public class UninstallWatcher {
    private final String mPath;
    private FileObserver mFileObserver;
    private final WatchDog mWatchDog;

    public UninstallWatcher(String pkgName, WatchDog watchDog) {
        mPath = "/data/data/" + pkgName;
        mWatchDog = watchDog;
    }


    public void start() {
        // The observer is created once and reused when start is called again after stop.
        if (mFileObserver == null) {
            mFileObserver = new DeleteObserver(mPath, FileObserver.DELETE);
        }
        mFileObserver.startWatching();
    }

    public void stop() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
    }

    private void onUninstalled() {
        //if u want do something when you uninstall the app  you can do it
    }

    private final class DeleteObserver extends FileObserver {

        public DeleteObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            // The event is a bitmask, so DELETE is tested by masking rather than equality.
            if ((event & DELETE) == DELETE) {
                onUninstalled();
                // Watching stops before exit so a single delete triggers it only once.
                stopWatching();
                mWatchDog.exit();
            }
        }
    }
}
