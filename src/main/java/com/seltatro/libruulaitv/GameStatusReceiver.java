/*
 * Reacts to status broadcasts about the game that an RTVEntry last installed or launched. A lost
 * game is requested for install again, and an added game is launched with the stored channel
 * values.
 */
package com.seltatro.libruulaitv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 与应用程序在同一进程内
 */

class GameStatusReceiver extends BroadcastReceiver {

    final RTVEntry entry;

    GameStatusReceiver(RTVEntry entry) {
        this.entry = entry;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String gameId = intent.getData().getSchemeSpecificPart();

        // Broadcasts about other games are ignored, and so is every broadcast that arrives before
        // an install or launch call has set gameId.
        if (TextUtils.isEmpty(entry.gameId) || !entry.gameId.equals(gameId))
            return;

        if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE".equals(action)) {
            RTVEntry.installGame(context, entry.gameId);
        } else if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD".equals(action)) {
            entry.launchGame(context, entry.channelId, entry.channelExtra, entry.gameId);
        }
    }
}
