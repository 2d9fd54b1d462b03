/*
 * A client helper that sends game install and launch requests to an external service, chosen from
 * the matching services on the device. Static methods send one-off requests with an optional disk
 * id. Instance methods also send channel values and a token, and they remember the channel and
 * game so GameStatusReceiver can retry. init registers that receiver and release unregisters it,
 * so the two calls belong on the same context.
 */
package com.seltatro.libruulaitv;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

public class RTVEntry {
    private static final String TAG = RTVEntry.class.getSimpleName();

    String channelId;

    String channelExtra;

    String gameId;

    private List tokens = new LinkedList();

    /**
     * Picks the service that gets the request. No match throws NullPointerException, and a single
     * match is returned directly. Otherwise the running services are walked: a candidate whose
     * package and class equal a running service wins at once, and a candidate from this app's own
     * package is kept as the fallback. Example: with candidate A from another package and B from
     * this app, and only A running, A is chosen; with neither running, B; with no running services
     * at all, the first candidate.
     */
    private static ResolveInfo resolveService(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
        if (services.isEmpty()) {
            throw new NullPointerException("no compatible service!");
        } else if (services.size() == 1) {
            return services.get(0);
        }
        // find the most proper service
        boolean searching = true;
        ResolveInfo defaultService = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            if (!searching) {
                break;
            }
            for (ResolveInfo resolveInfo : services) {
                // This check runs before the match test, so an own-package fallback is recorded
                // even when no running service matches.
                if (resolveInfo.serviceInfo.packageName.equals(context.getPackageName())) {
                    defaultService = resolveInfo;
                }
                if (runningService.service.getPackageName().equals(resolveInfo.serviceInfo.packageName)
                        && runningService.service.getClassName().equals(resolveInfo.serviceInfo.name)) {
                    defaultService = resolveInfo;
                    searching = false;
                    break;
                }
            }
        }
        // Neither a running match nor an own-package candidate was found, so the first query
        // result is used.
        if (defaultService == null) {
            return services.get(0);
        }
        return defaultService;
    }

    /**
     * 检测系统是否安装有效的创投版本
     *
     * @param context application|activity|service|...
     * @return true 安装有效，false 安装无效
     */
    public static boolean isRuulaiInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only the presence of the package matters; the returned info is discarded.
            pm.getPackageInfo("com.seltatro.ruulaitv", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void installGame(Context context, String gameId) {
        if (TextUtils.isEmpty(gameId)) {
            throw new IllegalStateException("gameId can't be null");
        }
        installGame(context, null, gameId);
    }

    public static void installGame(Context context, String diskId, String gameId) {

        Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME");
        ResolveInfo service = resolveService(context, intent);
        intent.setPackage(service.serviceInfo.packageName);
        intent.putExtra("gameId", gameId);

        // diskId is added only when it is non-empty, so the two-argument overload sends no disk
        // id.
        if (!TextUtils.isEmpty(diskId)) {
            intent.putExtra("diskId", diskId);
        }
        context.startService(intent);
    }

    public static void launchGame(Context context, String gameId) {
        if (TextUtils.isEmpty(gameId)) {
            throw new IllegalStateException("gameId can't be null");
        }
        launchGame(context, null, gameId);
    }

    public static void launchGame(Context context, String diskId, String gameId) {

        Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME");
        ResolveInfo service = resolveService(context, intent);
        intent.setPackage(service.serviceInfo.packageName);
        intent.putExtra("gameId", gameId);

        if (!TextUtils.isEmpty(diskId)) {
            intent.putExtra("diskId", diskId);
        }
        context.startService(intent);
    }

    /**
     * One receiver per entry, bound to this instance so it can read the last channel and game.
     */
    private BroadcastReceiver receiver = new GameStatusReceiver(this);

    //为当前的activity的游戏调度提供支持
    public void init(Context context) {
        // Only broadcasts with a syntrol data URI and one of the two status actions reach the
        // receiver, which takes the URI's scheme-specific part as the game id.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addDataScheme("syntrol");
        intentFilter.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD");
        intentFilter.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE");
        context.registerReceiver(receiver, intentFilter);
    }

    public void installGame(Context context, String channelId, String channelExtra, String gameId) {
        Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME");
        intent.setPackage(resolveService(context, intent).serviceInfo.packageName);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("channel_extra", channelExtra);
        intent.putExtra("gameId", gameId);
        // Uptime in milliseconds serves as the request token and is sent with the intent.
        Long tempToken = SystemClock.uptimeMillis();
        tokens.add(tempToken);
        intent.putExtra("token", tempToken);

        context.startService(intent);

        // Stored after sending so that later status broadcasts for this game can be matched and
        // retried.
        this.channelId = channelId;
        this.channelExtra = channelExtra;
        this.gameId = gameId;

    }

    public void launchGame(Context context, String channelId, String channelExtra, String gameId) {
        Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME");
        intent.setPackage(resolveService(context, intent).serviceInfo.packageName);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("channel_extra", channelExtra);
        intent.putExtra("gameId", gameId);
        Long tempToken = SystemClock.uptimeMillis();
        tokens.add(tempToken);
        intent.putExtra("token", tempToken);
        context.startService(intent);

        this.channelId = channelId;
        this.channelExtra = channelExtra;
        this.gameId = gameId;
    }

    public void release(Context context) {
        // Must follow init on the same context, because unregistering a receiver that was never
        // registered throws.
        context.unregisterReceiver(receiver);
    }
}
