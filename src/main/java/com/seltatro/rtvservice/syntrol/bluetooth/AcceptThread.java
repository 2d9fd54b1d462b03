package com.seltatro.rtvservice.syntrol.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;

import java.io.IOException;
import java.util.UUID;

/**
 * This thread runs while listening for incoming connections. It behaves like a
 * server-side client. It runs until a connection is accepted (or until
 * cancelled).
 */
class AcceptThread extends Thread implements BluetoothConstant {
	/**
	 * Service name recorded in the SDP entry; peers find the socket by this name together with the
	 * service UUID.
	 */
	private static final String SERVICE_NAME = "syntrol";
	private static final String TAG = AcceptThread.class.getSimpleName();
	private final BluetoothController controller;
	// The local server socket
	private final BluetoothServerSocket serverSocket;

	public AcceptThread(BluetoothController controller) {
		this.controller = controller;
		BluetoothServerSocket tmp = null;

		// Create a new listening server socket
		try {
			// On failure serverSocket stays null: run() ends at once and cancel() has nothing to
			// close. A null adapter also fails here.
			tmp = this.controller.getAdapter().listenUsingRfcommWithServiceRecord(SERVICE_NAME,
					UUID.fromString(SyntrolService.getInstance().getUUID()));
		} catch (IOException e) {
			Log.e(TAG, "listen failed", e);
		}
		serverSocket = tmp;
	}

	public void run() {
		BluetoothSocket socket = null;

		// Listen to the server socket if we're not connected
		while (serverSocket != null && controller.getState() != STATE_CONNECTED) {
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket = serverSocket.accept();
			} catch (IOException e) {
				Log.e(TAG, "", e);
				// An IOException also ends the loop after cancel() closes the server socket, so
				// stopping is reported through this path.
				break;
			}

			// If a connection was accepted
			if (socket != null) {
				// Holds the controller lock so the state check and connected() happen together
				// against other callers locking the controller.
				synchronized (controller) {
					switch (controller.getState()) {
					case STATE_LISTEN:
					case STATE_CONNECTING:
						// Situation normal. Start the connected thread.
						controller.connected(socket, socket.getRemoteDevice());
						break;
					case STATE_NONE:
					case STATE_CONNECTED:
						// Either not ready or already connected. Terminate new
						// socket.
						try {
							socket.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
						break;
					}
				}
			}
		}
	}

	private void discardSocket(BluetoothSocket socket) {
	}

	/**
	 * Closing the server socket is the only way to unblock accept() in run().
	 */
	public void cancel() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
	}
}
