/*
 * Base service that logs start, bind, unbind and memory callbacks under the subclass's simple
 * name. It runs Constant.init in onCreate, which the framework calls before any start or bind
 * callback reaches a subclass.
 */
package com.seltatro.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.seltatro.android.IAction;
import com.seltatro.utils.Constant;

public class BaseService extends Service implements IAction {
	public String tag() {
		return this.getClass().getSimpleName();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Constant.init(this);
		Log.d(tag(), "onCreate");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null here, and concatenation then prints "null".
		Log.d(tag(), "onStartCommand - " + intent + ", " + flags + ", " + startId);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag(), "onBind - " + intent);
		// Returning null lets no client bind unless a subclass overrides this.
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.d(tag(), "onRebind - " + intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(tag(), "onUnbind - " + intent);
		// The inherited result is false, so onRebind is not called for later binds unless a
		// subclass returns true.
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag(), "onDestroy");
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(tag(), "onLowMemory");
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.d(tag(), "onTrimMemory - " + level);
	}
}
