/*
 * Bound service that owns a HardwareAdapter from onCreate to onDestroy and exposes it to clients
 * through an IUserInteraction binder. Each binder method forwards to the adapter while it exists;
 * after onDestroy clears it, registrations and removals are ignored and updates return null.
 */
package com.seltatro.rtvservice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.seltatro.android.app.BaseService;
import com.seltatro.rtvservice.ui.overlay.model.HardwareData;
import com.seltatro.ruulaitv.service.IUserInteraction;

public class UserInteraction extends BaseService {

    private static final String TAG = UserInteraction.class.getSimpleName();

    // Hardware identifier
    public static final String TAG_CURSOR           = "com.seltatro.tv.screen.touch";
    public static final String TAG_JOYSTICK         = "com.seltatro.tv.screen.joystick";
    public static final String TAG_BOARDIMAGE       = "com.seltatro.tv.screen.boardimage";


    HardwareAdapter adapter;
    WindowManager wm;

    /**
     * Binder methods run on binder threads: register and unregister only post to the adapter,
     * while update also computes the adjusted position on the calling thread.
     */
    private IUserInteraction.Stub binder = new IUserInteraction.Stub() {

        @Override
        public void registerHardware(String hardwareTag) {
            if (adapter != null)
                adapter.register(hardwareTag);
        }

        @Override
        public HardwareData updateHardware(String hardwareTag, HardwareData data) {
            Log.d(tag(), "updateHardware");
            return adapter != null ? adapter.update(hardwareTag, data) : null;
        }

        @Override
        public void unregisterHardware(String hardwareTag) {
            if (adapter != null)
                adapter.unregister(hardwareTag);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        adapter = new HardwareAdapter(this, wm);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Clearing the field after dispose makes queued adapter messages and later binder
            // calls drop out.
            adapter.dispose();
            adapter = null;
        }
        wm = null;
        super.onDestroy();
    }
}
