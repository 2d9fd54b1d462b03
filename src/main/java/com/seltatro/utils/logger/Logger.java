/*
 * Sends each log call to the Android log under one fixed tag, then to every registered worker in
 * registration order. The worker list is copy-on-write, so a worker can be registered while
 * another thread is logging.
 */
package com.seltatro.utils.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes to the Android log and hands every line on to the registered workers.
 */
public class Logger {
    private static final String TAG = "Logger";
    private static final List<LogWorker> workers = new CopyOnWriteArrayList<>();

    /**
     * A worker whose name() equals that of one already registered is ignored, so by default a
     * second instance of the same class never gets added.
     */
    public static void register(LogWorker worker) {
        for (LogWorker registered : workers) {
            if (registered.name().equals(worker.name())) {
                return;
            }
        }
        workers.add(worker);
    }

    public static void d(String message) {
        Log.d(TAG, message);
        for (LogWorker worker : workers) {
            // Workers get the fixed tag as their category, since this method takes none.
            worker.d(TAG, message);
        }
    }

    public static void e(Throwable t) {
        e(TAG, t);
    }

    public static void e(String category, Throwable t) {
        Log.e(TAG, category, t);
        for (LogWorker worker : workers) {
            worker.e(category, t);
        }
    }

    public static void e(String category, String message) {
        // The message is wrapped in an exception, so workers receive it through their Throwable
        // level.
        e(category, new RuntimeException(message));
    }

    public static void crash(String report) {
        Log.e(TAG, report);
        for (LogWorker worker : workers) {
            worker.crash(report);
            // Each worker is flushed right after its crash report, before the next worker is
            // called.
            worker.flush();
        }
    }
}
