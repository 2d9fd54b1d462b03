/*
 * Forwards each received broadcast Intent, with its Context, to one ReceiveListener;
 * BluetoothController registers it for scan mode changes and handles the intent itself.
 */
package com.seltatro.rtvservice.syntrol.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateReceiver extends BroadcastReceiver {
	final ReceiveListener listener;

	public StateReceiver(ReceiveListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		listener.onIntent(ctx, intent);
	}

	interface ReceiveListener {
		void onIntent(Context ctx, Intent intent);
	}
}
