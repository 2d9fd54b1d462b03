/*
 * Base activity that logs every lifecycle and memory callback under the runtime subclass's simple
 * name. It calls super first on creation, start and resume, and last on pause, stop and destroy.
 * Constant.init runs only in the PersistableBundle variant of onCreate; the one-argument onCreate
 * just logs.
 */
package com.seltatro.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.seltatro.android.IAction;
import com.seltatro.utils.Constant;

@SuppressWarnings("deprecation")
public class BaseActivity extends Activity implements IAction {
	/**
	 * Reads the runtime class, so each subclass logs under its own name without overriding this.
	 */
	public String tag() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		Constant.init(this);
		Log.d(tag(), "onCreate(bp)");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag(), "onCreate(b)");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(tag(), "onStart");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(tag(), "onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag(), "onResume");
	}

	@Override
	protected void onPause() {
		// On teardown callbacks the log is written before delegating, so it appears ahead of the
		// superclass's teardown.
		Log.d(tag(), "onPause");
		super.onPause();
	};

	@Override
	protected void onStop() {
		Log.d(tag(), "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(tag(), "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(tag(), "onLowMemory");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The level is logged as the raw framework int.
		Log.d(tag(), "onTrimMemory - " + level);
	}

}
