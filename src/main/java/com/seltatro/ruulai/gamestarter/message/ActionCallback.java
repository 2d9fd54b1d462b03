package com.seltatro.ruulai.gamestarter.message;

/**
 * What runs once an action's status line is shown (MessageController.postAction).
 */
public class ActionCallback {

    public interface ActionListener {
        /**
         * Runs on the main thread, just after its line is handed to StartupTaskRunner.
         */
        void onAction();
    }
}
