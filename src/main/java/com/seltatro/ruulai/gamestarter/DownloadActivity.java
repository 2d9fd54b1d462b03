/*
 * Shows a scrolling status screen while this app's game is prepared, and asks an external service
 * to install and then launch that game. The game id is read from the manifest meta-data in
 * onCreate. A MessageController fed by startupRunner writes status lines into the text view and
 * then offers a start action, which sends the install request. gameReceiver reacts to syntrol
 * broadcasts: when this game has been added it offers a launch action, and when this game has
 * launched it finishes the activity. onCreate, the receiver and onDestroy all share
 * messageController, and onDestroy clears it.
 */
package com.seltatro.ruulai.gamestarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltatro.android.app.BaseActivity;
import com.seltatro.ruulai.gamestarter.message.ActionCallback;
import com.seltatro.ruulai.gamestarter.message.MessageController;
import com.seltatro.ruulai.gamestarter.message.StartupTaskRunner;
import com.seltatro.ruulai.starter.dodgem.R;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.umeng.analytics.MobclickAgent;

public class DownloadActivity extends BaseActivity {

	private static final String logTag = DownloadActivity.class.getSimpleName();
	private TextView contentView;

	private StartupTaskRunner startupRunner = new StartupTaskRunner(this);
	private MessageController messageController;
	/**
	 * Keeps this initial value when the meta-data lookup below throws, so later equals calls still
	 * have a receiver.
	 */
	private String gameId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
            // If the app has no meta-data, metaData is null and the chained call throws
            // NullPointerException. Both failures are reported and logged, and gameId is left
            // unchanged.
            gameId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("RUULAI_GAME_ID");
        } catch (PackageManager.NameNotFoundException nameError) {
            MobclickAgent.reportError(this, nameError);
            Log.e(logTag, "Failed to load meta-data, NameNotFound: " + nameError.getMessage());
        } catch (NullPointerException nullError) {
            MobclickAgent.reportError(this, nullError);
            Log.e(logTag, "Failed to load meta-data, NullPointer: " + nullError.getMessage());
        }

		setContentView(R.layout.activity_download);
		// 添加个提示框
		contentView = (TextView) findViewById(R.id.content);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		// Margins scale with Constant.getRatio() and are truncated by the int cast; with a ratio
		// of 1.5 they come to left 82, top 60, right 82 and bottom 97 px.
		params.setMargins((int) (55 * Constant.getRatio()), (int) (40 * Constant.getRatio()), (int) (55 * Constant.getRatio()), (int) (65 * Constant.getRatio()));
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.textSize * Constant.getRatio());
		contentView.setLayoutParams(params);
		// Lets the view scroll once startupRunner has written more lines than fit on screen.
		contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		startupRunner.setTextView(contentView);
		contentView.postInvalidate();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD");
		filter.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH");
		// With a data scheme in the filter, only intents carrying a syntrol: URI match, which is
		// why the receiver can read the package from the URI.
		filter.addDataScheme("syntrol");
		registerReceiver(gameReceiver, filter);

		if (messageController == null) {
			messageController = new MessageController(startupRunner);
			messageController.start();
		}
		// Messages are queued in order, so the user sees the init line, then the engine check,
		// then the start action.
		messageController.postMessage(160,getResources().getString(R.string.app_init));
		messageController.postMessage(160,getResources().getString(R.string.check_engine));
		if (messageController != null) {
			messageController.postAction(160, getResources().getString(R.string.start_game), new ActionCallback.ActionListener() {

				@Override
				public void onAction() {
					MobclickAgent.onEvent(DownloadActivity.this, "ruulai_ready");
					// 开始安装
					Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME");
					try {
		                // A null result from resolveService makes serviceInfo throw; the catch
		                // logs it and shows the error string instead of crashing.
		                intent.setPackage(Util.resolveService(DownloadActivity.this, intent).serviceInfo.packageName);
		                intent.putExtra("gameId", gameId);
		                startService(intent);
		            } catch (Exception e) {
		                Log.e(logTag, "install game failed", e);
		                messageController.postMessage(160,getResources().getString(R.string.error));
		            }
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The controller is shut down and nulled before the receiver goes away, so the receiver's
		// null check stops it from posting to a dead controller.
		if (messageController != null) {
			messageController.shutdown();
			messageController = null;
		}
		// Pairs with registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(gameReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver gameReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(logTag, "onReceive");
			if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD".equals(action)) {
			    // 游戏下载完成后，提示用户启动
			    Uri data = intent.getData();
	            // For a URI such as syntrol:pkg the scheme-specific part is pkg, which is then
	            // compared with gameId.
	            String packageName = data.getSchemeSpecificPart();
	            // The null check skips the prompt when the broadcast arrives after onDestroy has
	            // cleared the controller.
	            if (gameId.equals(packageName) && messageController != null) {
	            	messageController.postAction(160,getResources().getString(R.string.start_game), new ActionCallback.ActionListener() {
						
						@Override
						public void onAction() {
							MobclickAgent.onEvent(context, "game_start");
							Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME");
				            try {
				                intent.setPackage(Util.resolveService(DownloadActivity.this, intent).serviceInfo.packageName);
				                intent.putExtra("gameId", gameId);
				                startService(intent);
				            } catch (Exception e) {
				            	// Launch failures post the same error line as install failures, so
				            	// the user can try the action again.
				            	messageController.postMessage(160,getResources().getString(R.string.error));
				            }
						}
					});
	            }
	            
			} else if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH".equals(action)) {
				MobclickAgent.onEvent(context, "game_started");
				Uri data = intent.getData();
	            String packageName = data.getSchemeSpecificPart();
	            // Launch broadcasts for other games are ignored; the screen closes only when its
	            // own game has started.
	            if (gameId.equals(packageName)) {
	                // 游戏启动成功
	                finish();
	            }
			}
		}
	};
}
