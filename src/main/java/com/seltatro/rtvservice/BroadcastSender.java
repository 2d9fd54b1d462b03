package com.seltatro.rtvservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * for syntrol services to broadcast system state.
 */
public class BroadcastSender {
    private static final String TAG = BroadcastSender.class.getSimpleName();

    /**
     * broadcast with action only
     */
    public static void broadcast(Context context, String action) {
        // An empty path still yields a "syntrol:" uri, so receivers filtering on that scheme match
        // every broadcast.
        broadcastWithPath(context, action, "");
    }

    /**
     * broadcast with action and scheme specific part
     */
    public static void broadcastWithPath(Context context, String action, String path) {
        broadcastWithParts(context, action, path, "");
    }

    /**
     * broadcast with action, scheme specific part and fragment
     */
    public static void broadcastWithParts(Context context, String action, String ssp, String fragment) {
        // Uri.fromParts encodes the parts, so ssp and fragment may hold reserved characters as
        // plain text.
        Uri data = Uri.fromParts("syntrol", ssp, fragment);
        broadcastWithUri(context, action, data);
    }

    /**
     * broadcast with action and uri
     */
    public static void broadcastWithUri(Context context, String action, Uri data) {
        Log.d(TAG, "action:" + action + " data:" + data);

        Intent intent = new Intent();
        intent.setAction(action);
        intent.setData(data);
        // NEW_TASK has no effect on delivery to receivers here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Ordered broadcast lets receivers run one at a time by priority and stop it from going
        // further; no permission is required to receive it.
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * broadcast with intent
     */
    public static void broadcastIntent(Context context, Intent intent) {
        Log.d(TAG, "action:" + intent.getAction());

        context.sendOrderedBroadcast(intent, null);
    }
}
