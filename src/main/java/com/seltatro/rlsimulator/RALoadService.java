/*
 * Prepares and launches a RetroArch game. onReady loads the RetroArch JNI libraries from a
 * "retroarch" folder beside the module path. It maps the "core" value in "extra" to a core library
 * file and copies that file into dataDir/cores when no copy exists there yet. Any failure makes
 * onReady return false. onLaunch forwards the uuid, "extra" and "path" to PrevActivity, which
 * looks for the core at the copied location.
 */
package com.seltatro.rlsimulator;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import org.apache.commons.io.FileUtils;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;
import java.util.Map;

public class RALoadService extends BaseLoadService {

	public static final String LIBRARY_PATH = "jniLibs";
	public static final String[] LIBRARY_NAMES = { "libretroarch-jni.so" };
	
	private static final String LOG_TAG = RALoadService.class.getSimpleName();

	@Override
	protected boolean onReady(Intent intent) {
		Log.d(LOG_TAG, "onReady");
		String path = intent.getStringExtra("modulePath");
		
		File moduleDir = new File(path);
		// The sibling "retroarch" folder matches where RetroArchArcadeInstaller downloads these
		// libraries.
		File retroarchDir = new File(moduleDir.getParent(), "retroarch");
		
		boolean loadSucc = true;
		try {
			for (int i = 0; i < LIBRARY_NAMES.length; i++) {
				File lib = new File(retroarchDir + File.separator + LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), LIBRARY_NAMES[i]);
				Util.dynamicLoad(this, lib);
			}
			
			Map<String, String> params = Util.parseGetStrings(intent.getStringExtra("extra"));
			String core = params.get("core");
			String library = RetroArchArcadeInstaller.CORE_LIBRARY_FILES.get(core);
			// An absent or unknown core throws into the catch below, so onReady returns false.
			if (TextUtils.isEmpty(library)) {
				throw new IllegalStateException("core type is unsatisfied!");
			}
			File coreLibraryFile = new File(path + File.separator + LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), library);
			if (!coreLibraryFile.exists() || !coreLibraryFile.isFile()) {
				Log.e(LOG_TAG, "core library not found!");
				loadSucc = false;
			} else {
				//copy it
				File cacheFile = new File(getApplicationInfo().dataDir + "/cores", library);
				// An existing cached copy is never replaced, so a newer core in the module folder
				// is not copied over it.
				if (!cacheFile.exists() || !cacheFile.isFile()) {					
					FileUtils.copyFileToDirectory(coreLibraryFile, new File(getApplicationInfo().dataDir, "/cores"));
				} else {
					Log.i(LOG_TAG, "core already loaded...");
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error when load library", e);
			loadSucc = false;
		}
		return loadSucc;
	}

	@Override
	protected void onLaunch(Intent intent) {
		Log.d(LOG_TAG, "onLaunch");

		Intent i = new Intent(this,PrevActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Intent data must be non-null; for data "game:abc" the uuid becomes "abc".
		i.putExtra("uuid", intent.getData().getSchemeSpecificPart());
		i.putExtra("extra", intent.getStringExtra("extra"));
		i.putExtra("path", intent.getStringExtra("path"));
		startActivity(i);
	}
	
}
