/*
 * Prepares and starts a PSP game session. onReady loads every listed native library from the
 * module path passed in the intent, and onLaunch starts PrevActivity, passing on the intent's data
 * plus its "extra" and "path" strings.
 */
package com.seltatro.ppsspp;

import android.content.Intent;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;

public class PpssppLoadService extends BaseLoadService {
	
	
	/**
	 * PpssppInstaller downloads these same names, so a name added here is both fetched at install
	 * time and loaded in onReady.
	 */
	public static final String[] LIBRARY_NAMES = new String[]{"libppsspp_jni.so"};
	public static final String LIBRARY_PATH = "jniLibs";

	@Override
	protected boolean onReady(Intent intent) {
		Log.d(tag(), "onReady");
		boolean success = true;
		String modulePath = intent.getStringExtra("modulePath");
		try {
			for(String soName : LIBRARY_NAMES){
				Util.dynamicLoad(this, new File(modulePath + File.separator + LIBRARY_PATH  + File.separator + Constant.getCPU_ABI(), soName));
			}
		} catch (Exception e) {
			Log.e(tag(), "load library failed!", e);
			success = false;
		}
		return success;
	}

	@Override
	protected void onLaunch(Intent serviceIntent) {
		Log.d(tag(), "onLaunch");
		Intent intent = new Intent(this, PrevActivity.class);
		intent.setData(serviceIntent.getData());
		intent.putExtra("extra", serviceIntent.getStringExtra("extra"));
		intent.putExtra("path", serviceIntent.getStringExtra("path"));
		// FLAG_ACTIVITY_NEW_TASK is required because this activity is started from a Service
		// context rather than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);

	}

}
