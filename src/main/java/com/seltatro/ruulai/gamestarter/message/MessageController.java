package com.seltatro.ruulai.gamestarter.message;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Shows queued status lines one after another, each after its delay from the line before, and runs
 * an action's listener once its line is shown. Nothing queued runs after shutdown.
 */
public class MessageController {
    private final StartupTaskRunner runner;
    private Handler handler;
    private long lastTime;

    public MessageController(StartupTaskRunner runner) {
        this.runner = runner;
    }

    public synchronized void start() {
        // Callbacks run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        lastTime = SystemClock.uptimeMillis();
    }

    public void postMessage(long delay, String text) {
        postAction(delay, text, null);
    }

    public synchronized void postAction(long delay, final String text, final ActionCallback.ActionListener listener) {
        // Before start or after shutdown, posting is ignored.
        if (handler == null) {
            return;
        }
        // Delays chain from the previous line, or from now once that time has passed: started at
        // 1000, posting 500 then 300 gives 1500 and 1800.
        lastTime = Math.max(lastTime, SystemClock.uptimeMillis()) + delay;
        // Posted with this as token so shutdown removes exactly these callbacks.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                runner.showLine(text);
                if (listener != null) {
                    listener.onAction();
                }
            }
        }, this, lastTime);
    }

    public synchronized void shutdown() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(this);
            handler = null;
        }
    }
}
