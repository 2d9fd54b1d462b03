/*
 * Calls onHeartBeating every two seconds until isRunning is cleared; the flag is checked again
 * after each sleep, so clearing it skips the next beat.
 */
package com.seltatro.ruulaitv.center;

public abstract class HeartBeat implements Runnable {

    public volatile boolean isRunning = false;

    @Override
    public void run() {
        while (isRunning) {
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isRunning) {
                onHeartBeating();
            }
        }
    }

    public abstract void onHeartBeating();
}
