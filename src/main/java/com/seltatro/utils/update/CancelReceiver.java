/*
 * Sets UpdateManager's shared cancelled flag when the notification's cancel broadcast arrives;
 * DownloadService2 checks that flag before every read.
 */
package com.seltatro.utils.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *
 * 广播，取消更新
 *
 */
public class CancelReceiver extends BroadcastReceiver {
  public static final String TAG = CancelReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
   UpdateManager.cancelled = true;
  }

}
