/*
 * Stand-in for the Umeng analytics SDK's settings (see MobclickAgent): the values are logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsConfig {
    public static void setAppkey(Context context, String key) {
        Log.v("AnalyticsConfig", "app key " + key);
    }

    public static void setChannel(String name) {
        Log.v("AnalyticsConfig", "channel " + name);
    }
}
