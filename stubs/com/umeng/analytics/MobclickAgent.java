/*
 * Stand-in for the Umeng analytics SDK, which no reachable registry serves: an analytics
 * service is not rebuilt here. It keeps, in memory, what the app reports, and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    private static final List<String> reports = new ArrayList<>();

    public static synchronized void onResume(Context context) {
        reports.add("resume:" + context.getClass().getSimpleName());
    }

    public static synchronized void onPause(Context context) {
        reports.add("pause:" + context.getClass().getSimpleName());
    }

    public static synchronized void onPageStart(String page) {
        reports.add("pageStart:" + page);
    }

    public static synchronized void onPageEnd(String page) {
        reports.add("pageEnd:" + page);
    }

    public static synchronized void onEvent(Context context, String event) {
        reports.add("event:" + event);
    }

    public static synchronized void reportError(Context context, Throwable error) {
        reports.add("error:" + error);
    }

    /** What was reported so far, oldest first. */
    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }
}
