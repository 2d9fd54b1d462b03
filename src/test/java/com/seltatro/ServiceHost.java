package com.seltatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's part in starting and binding the app's own services, under Robolectric (the app's
 * host here), taken in with {@code @Config(shadows = ServiceHost.class)}. A start or bind of a
 * service that the manifest names reaches it on the main looper in the order it was asked for; the
 * service is created when the first of them arrives; a start goes to its onStartCommand, a bind gets
 * its onBind(intent). Starts stay listed as Robolectric lists them; binds are not listed as starts.
 * The looper's clock stands still while Robolectric works, so a request from another thread is
 * queued at the looper time that matches the wall-clock time it was made at, behind the delayed
 * messages that the device would have handled by then.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    /**
     * Keyed by class name in the order of creation; destroyAll relies on that order.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Shared by all services and never reset, so each start gets an id not given before.
     */
    private static int startId;
    /**
     * The wall clock less the looper's clock, taken when the app's first context is made; null
     * from destroyAll on, when requests are dropped with the app's process.
     */
    private static volatile Long offset;

    public ServiceHost() {
        // Only the first context sets it, so all requests use one offset. Example: a wall clock of
        // 1,000,500 and a looper clock of 500 give 1,000,000.
        if (offset == null) {
            offset = System.currentTimeMillis() - SystemClock.uptimeMillis();
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Super still records the start, so Robolectric's list of started services includes it.
        ComponentName name = super.startService(intent);
        ServiceInfo info = resolve(intent);
        if (info != null) {
            // A copy, so later changes the caller makes to its intent do not reach the service.
            Intent start = new Intent(intent);
            post(() -> service(info).onStartCommand(start, 0, ++startId));
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceInfo info = resolve(intent);
        if (info == null) {
            // A service of another program is left to Robolectric's own handling.
            return super.bindService(intent, connection, flags);
        }
        Intent bind = new Intent(intent);
        post(() -> connection.onServiceConnected(
                new ComponentName(info.packageName, info.name), service(info).onBind(bind)));
        // True at once, though the connection is called only when the main looper runs the post.
        return true;
    }

    /** Runs the main looper up to the wall clock's time. */
    public static void runUntilNow() {
        // Needs the offset set; between destroyAll and the next context, unboxing null throws.
        // Example: offset 1,000,000, wall 1,000,900 and looper 500 run 400 ms.
        long behind = System.currentTimeMillis() - offset - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
    }

    /** Destroys the services created so far in that order, so each unbinds what it bound first. */
    public static void destroyAll() {
        List<ServiceController<? extends Service>> created = new ArrayList<>(services.values());
        // Cleared before destroying, with the offset, so a request posted during a destroy is
        // dropped and creates no new service.
        services.clear();
        offset = null;
        for (ServiceController<? extends Service> service : created) {
            service.destroy();
        }
    }

    private static void post(Runnable request) {
        // Read once, so a destroyAll in between cannot leave a null to unbox in the sum below.
        Long made = offset;
        if (made == null) {
            return;
        }
        Runnable task = () -> {
            // Requests already queued when destroyAll ran are skipped.
            if (offset != null) {
                request.run();
            }
        };
        Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the request goes behind what is queued at the current looper
            // time.
            main.post(task);
        } else {
            // The wall clock less the offset is the looper time the request was made at; the max
            // keeps it from being queued in the past.
            main.postAtTime(task, Math.max(SystemClock.uptimeMillis(), System.currentTimeMillis() - made));
        }
    }

    /** The app's own service that the intent names, from the manifest; null for another program's. */
    private static ServiceInfo resolve(Intent intent) {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        // A resolved service must also be in this app's package; otherwise null.
        return found != null && RuntimeEnvironment.getApplication().getPackageName().equals(found.serviceInfo.packageName)
                ? found.serviceInfo : null;
    }

    private static Service service(ServiceInfo info) {
        ServiceController<? extends Service> service = services.get(info.name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                // Unchecked, because the posted lambdas cannot throw ClassNotFoundException.
                throw new IllegalStateException(e);
            }
            services.put(info.name, service);
            // Runs once, before the first start or bind reaches the service.
            service.get().onCreate();
        }
        return service.get();
    }
}
