package com.seltatro.rtvservice.syntrol.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
class ConnectedThread extends Thread implements BluetoothConstant {
	private static final String TAG = ConnectedThread.class.getSimpleName();
	private final BluetoothController controller;
	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final ConnectionCallback listener;

	ConnectedThread(BluetoothController controller, BluetoothSocket socket, BluetoothDevice device,ConnectionCallback listener) {
		this.controller = controller;
		this.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		this.listener = listener;
		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = this.socket.getInputStream();
			tmpOut = this.socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "",e);
		}

		inputStream = tmpIn;
		outputStream = tmpOut;
	}

	public void run() {
		// Reads at most 1024 bytes per call; a larger message arrives as several onData calls.
		byte[] buffer = new byte[1024];
		int bytes;
		// Keep listening to the InputStream while connected
		while (controller.getState() == STATE_CONNECTED) {
			try {
				// Read from the InputStream
				bytes = inputStream.read(buffer);
				// Each chunk is copied to an exact-length array so the listener never sees stale
				// tail bytes from the shared buffer.
				if(bytes>0){
					byte[] bData = new byte[bytes];
					System.arraycopy(buffer, 0, bData, 0, bytes);
					listener.onData(bData);
				}
				else if(bytes==-1){
					//disconnected
					break;
				}
			} catch (IOException e) {
				break;
			}
		}
		// The link is gone: the socket is closed and the listener told.
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		listener.onDisconnected();
	}

	/**
	 * Write to the connected OutStream.
	 * 
	 * @param buffer
	 *            The bytes to write
	 */
	void write(byte[] buffer) {
		try {
			outputStream.write(buffer);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(),e);
		}
	}

	void cancel() {
	}
}
