/*
 * Hands a game over to PpssppActivity without showing any screen. It takes the game name from the
 * data URI's scheme-specific part and the game directory from the "path" extra. It derives the PSP
 * root by cutting that path after its first "/PPSSPP", looks for the name with each listed
 * extension in turn, starts PpssppActivity, and finishes itself whether or not it succeeds.
 */
package com.seltatro.ppsspp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class PrevActivity extends Activity {
	
	private String logTag = getClass().getName();
	private String gamePath = null;
	private String pspRoot =  null;
	 
	/**
	 * Checked in order, so an .iso wins when both an .iso and a .cso exist.
	 */
	private String[] gameExtensions = new String[]{".iso",".cso"};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startGame();
	}

	/**
	 * 启动游戏
	 */
	public void startGame() {
		boolean success = false;
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			String game = data.getSchemeSpecificPart();
			if (game != null) {
				gamePath = intent.getStringExtra("path");
				// This early exit finishes without showing the toast below.
				if(gamePath == null || !new File(gamePath).exists()){
					reportLaunchFailure();
					return;
				}
				Log.d(logTag , "gamePath = " +gamePath);
				//截取 gamePath 到 /PPSSPP 为止，作为 PSP 游戏的根目录
				int index = gamePath.indexOf("/PPSSPP");
				// Example: "/sdcard/PPSSPP/GAME" gives index 7 and pspRoot "/sdcard/PPSSPP". If
				// the marker is absent, success stays false and the toast is shown.
				if (index >= 0) {
					pspRoot = gamePath.substring(0,index) + "/PPSSPP";
				
					String romFile = findGameFile(game);
					if(romFile != null){
						launchPpsspp(romFile);
						success = true;
					}
				}
			}
		}
		if (!success) {
			Toast.makeText(this, "游戏不存在╮(╯Д╰)╭", Toast.LENGTH_SHORT)
					.show();
		}
		// Reached on both success and failure, so this activity never stays on screen.
		finish();
	}
	
	/**
	 * 查找文件
	 * @param game 不包含后缀名
	 * @return 找到的完整路径，找不到时为 null
	 */
	private String findGameFile(String game){
		// Rewrites the gamePath field itself, so the extra's value is kept with a trailing
		// separator.
		if(!gamePath.endsWith(File.separator)){
			gamePath = gamePath+File.separator;
		}
		String result = null;
		for(String extension : gameExtensions){
			File gameFile = new File(gamePath + game + extension);
			if(gameFile.exists()){
				// The returned path is the full file path including the extension, not just the
				// directory.
				result = gamePath + game + extension;
				break;
			}
		}
		return result;
	}
	
	private void reportLaunchFailure(){
		Log.d(logTag , "启动失败");
		finish();
	}
	
	private void launchPpsspp(String romFile){
		Intent intent = new Intent(PrevActivity.this, PpssppActivity.class);
		// PpssppActivity receives the full image path as "shortcutName" and the PSP root as
		// "gamePath".
		intent.putExtra("shortcutName", romFile);
		intent.putExtra("gamePath",pspRoot);
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
		
	}
}
