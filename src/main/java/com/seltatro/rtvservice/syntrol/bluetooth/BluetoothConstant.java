package com.seltatro.rtvservice.syntrol.bluetooth;

public interface BluetoothConstant {

	// Constants
	public static final String EXTRA_BLUETOOTH_ADDRESS = "address";
	/**
	 * Seconds of discoverability requested when the controller starts; sent as the
	 * discoverable-duration extra.
	 */
	public static final int BLUETOOTH_DISCOVERABLE_DURATION = 300;

	// States
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected
}
