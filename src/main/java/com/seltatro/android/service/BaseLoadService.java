/*
 * Base service that sends each non-null start intent to onLaunch if onReady accepts it, or to
 * onError otherwise. It returns START_NOT_STICKY, so the system does not recreate it with a null
 * intent after killing it.
 */
package com.seltatro.android.service;

import android.content.Intent;
import android.widget.Toast;

import com.seltatro.android.app.BaseService;

public abstract class BaseLoadService extends BaseService {
	/**
	 * 启动游戏失败时发送的广播, 携带的消息: {@code stringExtra("gameId")}
	 */
	public static final String ACTION_LAUNCHER_GAME_FAILED = "com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (this.onReady(intent)) {
				this.onLaunch(intent);
			} else {
				this.onError(intent);
			}
		}
		return START_NOT_STICKY;
	}

	protected abstract boolean onReady(Intent intent);

	protected abstract void onLaunch(Intent intent);

	/**
	 * Shows a short toast and broadcasts ACTION_LAUNCHER_GAME_FAILED with the scheme-specific part
	 * of the intent data as gameId. For example, data game:42 gives "42". The intent must carry a
	 * data Uri.
	 */
	protected void onError(Intent intent) {
		Toast.makeText(this, "启动游戏失败", Toast.LENGTH_SHORT).show();
		Intent errorIntent = new Intent();
		errorIntent.putExtra("gameId", intent.getData().getSchemeSpecificPart());
		errorIntent.setAction(BaseLoadService.ACTION_LAUNCHER_GAME_FAILED);
		sendBroadcast(errorIntent);
	}
}
