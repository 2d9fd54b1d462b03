/*
 * Callbacks for received data, bytes to send, and link changes.
 */
package com.seltatro.rtvservice.syntrol.bluetooth;

public interface ConnectionCallback {
	void onData(byte[] data);
	void onWrite(byte[] buffer);
	void onConnected();
	void onDisconnected();
}
