package com.seltatro;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * SyntrolService installs its crash handler for the whole process, and that handler exits on any
 * uncaught exception: after each test the default handler is put back, so a stray exception in a
 * later test's thread cannot end the run.
 */
public class CrashHandlerReset extends RunListener {
    @Override
    public void testFinished(Description description) {
        // Null leaves uncaught exceptions to the JVM's default handling, which prints them and
        // ends only that thread.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
