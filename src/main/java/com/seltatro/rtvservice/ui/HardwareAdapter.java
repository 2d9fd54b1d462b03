/*
 * Keeps one screen overlay per hardware tag and applies register, update and unregister requests
 * on the thread that owns MessageHandler, which is the thread that built the adapter. Callers on
 * any thread post HardwareMessage objects. MessageHandler then creates a MouseOverlay for the
 * cursor tag or a BoardImageOverlay otherwise, attaches it to the WindowManager, feeds it state
 * and detaches it. update also asks the current overlay for an adjusted position right away, so
 * the caller gets a result while drawing happens later. dispose detaches every overlay and empties
 * the map.
 */
package com.seltatro.rtvservice.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.seltatro.rtvservice.ui.overlay.BaseOverlay;
import com.seltatro.rtvservice.ui.overlay.BoardImageOverlay;
import com.seltatro.rtvservice.ui.overlay.MouseOverlay;
import com.seltatro.rtvservice.ui.overlay.model.HardwareData;
import com.seltatro.rtvservice.ui.overlay.model.PointerData;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class HardwareAdapter {

    private static final String TAG = HardwareAdapter.class.getSimpleName();

    public static final int MSG_REGISTER    = 0;
    public static final int MSG_UPDATE      = 1;
    public static final int MSG_UNREGISTER  = 2;
    public static final int MSG_EXTRA       = 3;

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that runs the
     * constructor.
     */
    MessageHandler handler;
    WindowManager windowManager;

    /**
     * Maps each tag to its overlay; register and unregister handling and dispose lock on it, while
     * the lookups in update and MSG_UPDATE read it without the lock.
     */
    HashMap<String, BaseOverlay> overlays = new HashMap<>();

    public HardwareAdapter(UserInteraction service, WindowManager wm) {
        handler = new MessageHandler(service);
        windowManager = wm;
    }

    public void register(String hardwareTag) {
        handler.obtainMessage(MSG_REGISTER, new HardwareMessage(hardwareTag)).sendToTarget();
    }

    /**
     * Returns null when data is null or the tag has no overlay yet. Because register only posts a
     * message, an update sent right after register can get null until that message is handled.
     */
    public HardwareData update(String hardwareTag, HardwareData data) {
        BaseOverlay overlay = overlays.get(hardwareTag);
        if (data != null && overlay != null) {
            HardwareData adjusted = overlay.adjustPosition(windowManager, data);
            // a released pointer drops any pending updates
            if (data instanceof PointerData && ((PointerData) data).state <= 0)
                handler.removeMessages(MSG_UPDATE);

            // The removeMessages call above clears queued updates for every tag, not only this
            // one, before the release itself is queued.
            handler.obtainMessage(MSG_UPDATE, new HardwareMessage(hardwareTag, data)).sendToTarget();
            return adjusted;
        } else {
            return null;
        }
    }

    public void unregister(String hardwareTag) {
        handler.obtainMessage(MSG_UNREGISTER, new HardwareMessage(hardwareTag)).sendToTarget();
    }

    /**
     * Messages still queued after onDestroy find service.adapter null and are dropped, so they
     * cannot touch the cleared map.
     */
    public void dispose() {
        Log.d(TAG, "dispose");
        for (BaseOverlay overlay : overlays.values()) {
            overlay.detach(windowManager);
        }

        synchronized (overlays) {
            overlays.clear();
        }
    }

    /**
     * Payload of every message: the tag, plus data for MSG_UPDATE only.
     */
    static final class HardwareMessage {
        String tag;
        HardwareData data;

        public HardwareMessage(String tag) {
            this.tag = tag;
        }

        public HardwareMessage(String tag, HardwareData data) {
            this.tag = tag;
            this.data = data;
        }
    }



    final static class MessageHandler extends Handler {

        /**
         * Weak so that a queued message does not keep the service alive; once the service is
         * collected, handleMessage does nothing.
         */
        private WeakReference<UserInteraction> ref;

        protected MessageHandler(UserInteraction service) {
            ref = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            UserInteraction service = ref.get();
            if (service != null && service.adapter != null) {
                HardwareMessage hwMessage = (HardwareMessage) msg.obj;
                // Read from the service each time; after onDestroy it is null and a late message
                // is dropped.
                HardwareAdapter adapter = service.adapter;
                switch (msg.what) {
                    case MSG_REGISTER: {
                        synchronized (adapter.overlays) {
                            if (!adapter.overlays.containsKey(hwMessage.tag)) {
                                BaseOverlay overlay = null;
                                if (hwMessage.tag.equals(UserInteraction.TAG_CURSOR)) {
                                    // put returns the overlay stored under the tag before, and
                                    // that one is detached; the new one is then read back and
                                    // attached.
                                    overlay = adapter.overlays.put(hwMessage.tag, new MouseOverlay(service));
                                } else {
                                    overlay = adapter.overlays.put(hwMessage.tag, new BoardImageOverlay(service));
                                }
                                if (overlay != null) {
                                    overlay.detach(adapter.windowManager);
                                }
                                overlay = adapter.overlays.get(hwMessage.tag);
                                if (overlay != null) {
                                    overlay.attach(adapter.windowManager);
                                }
                            }
                        }
                    }
                    break;

                    case MSG_UPDATE: {
                        // Updates for a tag that was never registered, or is already removed, are
                        // ignored.
                        BaseOverlay overlay = adapter.overlays.get(hwMessage.tag);
                        if (overlay != null) {
                            overlay.updateState(adapter.windowManager, hwMessage.data);
                        }
                    }
                    break;

                    case MSG_UNREGISTER: {
                        synchronized (adapter.overlays) {
                            // Removal happens under the lock before detaching; an unknown tag does
                            // nothing.
                            BaseOverlay overlay = adapter.overlays.remove(hwMessage.tag);
                            if (overlay != null) {
                                overlay.detach(adapter.windowManager);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
