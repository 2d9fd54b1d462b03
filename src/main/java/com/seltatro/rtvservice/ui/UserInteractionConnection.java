/*
 * Client side of the UserInteraction service: it binds with BIND_AUTO_CREATE, keeps the
 * IUserInteraction proxy and sends hardware calls through it. Register and remove calls always go
 * through the CallHandler queue as PendingCall jobs. Update calls go straight to the proxy when
 * connected and are queued otherwise. onServiceConnected sets the proxy and resumes the queue,
 * while disconnects and RemoteExceptions clear it and pause the queue. When a job finds no proxy,
 * the handler calls reconnect, which binds again with the stored context.
 */
package com.seltatro.rtvservice.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.seltatro.android.service.BaseHandler;
import com.seltatro.android.service.BaseServiceConnection;
import com.seltatro.rtvservice.ui.overlay.model.HardwareData;
import com.seltatro.ruulaitv.service.IUserInteraction;

public class UserInteractionConnection extends BaseServiceConnection {

    private static final String TAG = UserInteractionConnection.class.getSimpleName();

    private static final String ACTION_REGISTER = "register";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_UNREGISTER = "unregister";

    /**
     * Created with the connection; register starts it and unregister exits it.
     */
    private CallHandler handler = new CallHandler(this);
    private Context context;

    private IUserInteraction service;

    public UserInteractionConnection() {
        super();
    }

    @Override
    public void register(Context ctx) {
        // Binding completes later, so service stays null until onServiceConnected and updates made
        // meanwhile are queued.
        ctx.bindService(new Intent(ctx, UserInteraction.class), this, Context.BIND_AUTO_CREATE);
        context = ctx;
        handler.start();
    }

    /**
     * True means bindService was called again without throwing, not that the service is connected;
     * after unregister the context is null and this returns false.
     */
    public boolean reconnect() {
        boolean connected = false;
        if (context != null) {
            try {
                register(context);
                connected = true;
            } catch (Exception e) {
            }
        }
        return connected;
    }

    @Override
    public void unregister(Context ctx) {
        try {
            ctx.unbindService(this);
        } catch (Exception e) {
            Log.w(TAG, "unbind service failed", e);
        }
        handler.exit();
        context = null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG, "onServiceConnected");
        service = IUserInteraction.Stub.asInterface(iBinder);
        handler.resume();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "onServiceDisconnected");
        service = null;
        handler.pause();
    }

    public void addHardware(String hardwareTag) {
        handler.add(new PendingCall(ACTION_REGISTER, hardwareTag));
    }

    /**
     * Connected calls return the service's adjusted data; queued calls return null, and a failed
     * remote call drops the service reference and holds the queue until the service connects again.
     */
    public HardwareData updateHardware(String hardwareTag, HardwareData data) {
        HardwareData res = null;
        if (service != null) {
            try {
                res = service.updateHardware(hardwareTag, data);
            } catch (RemoteException e) {
                service = null;
                handler.pause();
            }
        } else {
            // A queued update runs later through dispatch, and its returned data is discarded.
            handler.add(new PendingCall(ACTION_UPDATE, hardwareTag, data));
        }
        return res;
    }

    public void removeHardware(String hardwareTag) {
        handler.add(new PendingCall(ACTION_UNREGISTER, hardwareTag));
    }

    /**
     * action selects the remote method in dispatch; data is set only for updates.
     */
    static final class PendingCall {

        final String action;
        String hardwareTag;
        HardwareData data;

        public PendingCall(String action, String hardwareTag, HardwareData data) {
            this.action = action;
            this.hardwareTag = hardwareTag;
            this.data = data;
        }

        public PendingCall(String action, String hardwareTag) {
            this.action = action;
            this.hardwareTag = hardwareTag;
        }
    }

    final static class CallHandler extends BaseHandler {

        private UserInteractionConnection connection;

        public CallHandler(UserInteractionConnection connection) {
            super();
            this.connection = connection;
        }

        @Override
        public void process(Object task) {
            dispatch((PendingCall) task);
        }

        /**
         * Runs one job: with a proxy it calls the matching remote method, and without one the job
         * is not sent. Either way, if the proxy is null afterward a rebind is attempted; the job
         * that failed is not retried here.
         */
        public void dispatch(PendingCall job) {
            if (connection.service != null) {
                try {
                    // An unknown action matches no case and sends nothing.
                    switch (job.action) {
                        case ACTION_REGISTER:
                            connection.service.registerHardware(job.hardwareTag);
                            break;
                        case ACTION_UPDATE:
                            connection.service.updateHardware(job.hardwareTag, job.data);
                            break;
                        case ACTION_UNREGISTER:
                            connection.service.unregisterHardware(job.hardwareTag);
                            break;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "update hardware failed", e);
                    connection.service = null;
                    // later jobs wait in the queue until onServiceConnected resumes it
                    pause();
                }
            }
            // try re-connect to service if previously disconnected
            if (connection.service == null) {
                connection.reconnect();
            }
        }
    }
}
