/*
 * Stand-in for the Umeng analytics SDK's settings (see MobclickAgent): it only keeps the values.
 */
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {
    private static String appkey;
    private static String channel;

    public static void setAppkey(Context context, String key) {
        appkey = key;
    }

    public static void setChannel(String name) {
        channel = name;
    }

    public static String getAppkey() {
        return appkey;
    }

    public static String getChannel() {
        return channel;
    }
}
