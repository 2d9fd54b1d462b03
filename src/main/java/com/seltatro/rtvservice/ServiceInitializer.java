package com.seltatro.rtvservice;

/**
 * Process-wide set-up, run once the service is created.
 */
public class ServiceInitializer {

    public static void initialize() {
        // This is the only step; anything added after it has its crashes reach the handler.
        CrashHandler.install();
    }
}
