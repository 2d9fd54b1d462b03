/*
 * Launches a RetroArch game and then closes itself. It reads the "path", "extra" and "uuid" intent
 * extras and parses "extra" for the core, the game name and any "ctrler" keys. It then checks that
 * the core library exists under dataDir/cores, works out the ROM file from the core, and starts
 * RetroActivityFuture with those values. Before launching it logs a cache version kept in
 * .cacheversion, and the first run also creates the RetroArch config file. Any exception produces
 * a toast, and the activity finishes whether or not the launch happened.
 */
package com.seltatro.rlsimulator;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.umeng.analytics.MobclickAgent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrevActivity extends Activity {

	private static final String LOG_TAG = "PrevActivity";
	
	private String romPath = null;
	
	/**
	 * Tried in this order for snes9x_next; a later match overwrites an earlier one, so ".smc" wins
	 * when both files exist.
	 */
	private String[] ROM_EXTENSIONS = {".sfc", ".smc"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			logVersion();
			launchGame();
		} catch (Exception e) {
			Log.e(LOG_TAG, "start game failed", e);
			Toast.makeText(this, "游戏启动失败/(ㄒoㄒ)/~~", Toast.LENGTH_SHORT)
					.show();
		} finally {
			// Runs on success and on failure alike, so this activity never stays on screen after
			// onCreate.
			finish();
		}
	}

	private void launchGame() {
		String extraStr;
		String coreName = null;
		String gameName = null;
		Intent intent = getIntent();
		String romDir = intent.getStringExtra("path");
		
		extraStr = intent.getStringExtra("extra");
		// A null "extra" throws here, and onCreate turns that into the toast. The value is
		// everything after the first '=', so "core=fceumm&game=x&ctrler1=a" gives coreName
		// "fceumm", gameName "x" and controllerExtra "ctrler1=a&". An entry without '=' makes
		// substring(0, -1) throw.
		String[] extraList = extraStr.split("&");
		String controllerExtra = "";
		for (String entry : extraList) {
			String key = entry.substring(0, entry.indexOf('='));
			String value = entry.substring(entry.indexOf('=') + 1);
			if (key.equals("core")) {
				coreName = value;
			} else if (key.equals("game")) {
				gameName = value;
			} else if (key.startsWith("ctrler")) {//设备映射参数
				controllerExtra += key + "=" + value + "&";
			}
		}
		String uuid = intent.getStringExtra("uuid");
		if (TextUtils.isEmpty(uuid)) {
			// An empty uuid aborts through the same catch in onCreate.
			throw new NullPointerException("uuid is null!");
		}
		String retroarchCfgPath = getApplicationInfo().dataDir + "/cores/retroarch.cfg";
		// A missing "core" key formats as "null_libretro_android.so", which fails the existence
		// check below, so coreName is non-null by the time findRom runs.
		String corePath = String.format("%s/cores/%s_libretro_android.so",
				getApplicationInfo().dataDir, coreName);
		File coreLib = new File(corePath);
		if (!coreLib.exists() || !coreLib.isFile()) {
			throw new IllegalStateException("core library not found!");
		}
		// A missing ROM only logs a warning; onCreate still finishes, and no toast is shown.
		if(findRom(romDir, uuid, coreName, gameName)){
			launchRetroArch(romDir, romPath, coreLib.getAbsolutePath(), uuid, coreName, retroarchCfgPath, controllerExtra);
		}
	}

	private boolean launchRetroArch(String romDir, String romPath,
			String corePath, String uuid, String coreName,
			String retroarchCfgPath, String controllerExtra) {
		Intent intent = new Intent(this, RetroActivityFuture.class);
		intent.putExtra("ROM", romPath);
		intent.putExtra("LIBRETRO", corePath);
		intent.putExtra("DATADIR", getApplicationInfo().dataDir);
		intent.putExtra("CONFIGFILE",retroarchCfgPath);
		intent.putExtra("SCREENSHOTS", romDir + "/screenshoot");  
		intent.putExtra("gameType", coreName);
		intent.putExtra("uuid", uuid);
		//添加设备映射配置参数
		intent.putExtra("ctrler", controllerExtra);
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
		return true;
	}

	private boolean findRom(String romDir, String uuid, String coreName,
			String gameName) {
		boolean isRomExist;
		
		// Ensures plain concatenation yields a path inside romDir.
		if (!romDir.endsWith("/")) romDir += "/";
		
		// fceumm and meteor name the ROM by uuid, the others by gameName. For any other core,
		// romPath stays null and findRom returns false.
		if (coreName.equals("fceumm"))
			romPath = romDir + uuid + ".zip";
		else if (coreName.equals("fb_alpha")) 
			romPath = romDir + gameName + ".zip";
		else if (coreName.equals("snes9x_next")) {
			for (int i = 0; i < ROM_EXTENSIONS.length; ++i) {
				if (new File(romDir + gameName + ROM_EXTENSIONS[i]).exists()) 
					romPath = romDir + gameName + ROM_EXTENSIONS[i];
			}
		} else if (coreName.equals("pcsx_rearmed"))
			romPath = romDir + gameName + ".img";
		else if (coreName.equals("meteor"))
			romPath = romDir + uuid + ".gba";
		
		// romPath is the field that launchGame later passes to launchRetroArch.
		if (romPath != null && new File(romPath).exists()) {
			isRomExist = true;
		} else {
			isRomExist = false;
			Log.w(LOG_TAG, "rom:" + romPath + " not found");
		}

		return isRomExist;
	}

	private void logVersion() {
		Log.i(LOG_TAG, "current version:" + checkCacheVersion());
	}
	

	/**
	 * A readable and writable file supplies the stored int. Otherwise the default 100 is written,
	 * and the config file is created in finally even if that write failed. An IOException while
	 * reading is swallowed, which keeps the default.
	 */
	private int checkCacheVersion() {
		int version = defaultVersion();
		File f = null;
		try {
			f = new File(getApplicationInfo().dataDir, ".cacheversion");
			if (f.isFile() && f.canRead() && f.canWrite()) {
				DataInputStream in = new DataInputStream(new FileInputStream(
						f));
				version = in.readInt();
				in.close();
			} else {
				DataOutputStream out;
				try {
					out = new DataOutputStream(new FileOutputStream(f, false));
					out.writeInt(version);
					out.close();
				} catch (Exception e) {
				} finally {
					// 第一次运行创建配置文件
					try {
						RetroArchConfig.createConfigFile(this);
					} catch (IOException e) {
						Log.e(LOG_TAG, "配置文件创建失败");
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
		}
		return version;
	}

	/**
	 * 
	 * @return 客户端版本号
	 */
	private int defaultVersion() {
		return 100;
	}

	// 友盟统计	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics: session and page-start calls here pair with the page-end calls in
		// onPause, both using the "RLSimulator" page name.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("RLSimulator");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("RLSimulator");
	}
}
