package com.seltatro.rtvservice.syntrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.seltatro.rtvservice.BroadcastSender;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for incoming
 * connections and a thread for performing data transmissions when connected.
 */
public class BluetoothController implements BluetoothConstant,
		StateReceiver.ReceiveListener {
	// Debugging
	private static final String TAG = BluetoothController.class
			.getSimpleName();

	/**
	 * Read by AcceptThread and ConnectedThread loops without synchronization.
	 */
	private int state;
	private String address;
	private BluetoothAdapter adapter;
	private StateReceiver receiver;
	private Context context;
	private ConnectionCallback listener;

	private AcceptThread acceptThread;
	private ConnectedThread connectedThread;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The Context used to register receivers and send broadcasts
	 * @param listener
	 *            The callback that receives incoming data
	 */
	public BluetoothController(Context context, ConnectionCallback listener) {
		this.context = context;
		this.listener = listener;
		// Starts in STATE_NONE so AcceptThread discards sockets until a scan-mode broadcast moves
		// it to STATE_LISTEN.
		setState(STATE_NONE);
	}

	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	public String getAddress() {
		return address;
	}

	BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * 
	 * @param socket
	 *            The BluetoothSocket on which the connection was made
	 * @param device
	 *            The BluetoothDevice that has been connected
	 */
	void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			// Tearing down the previous ConnectedThread here relies on its cancel(); its socket is
			// not closed by this method.
			connectedThread.cancel();
			connectedThread = null;
		}

		// Cancel the accept thread because we only want to connect to one
		// device
		if (acceptThread != null) {
			// Closing the server socket makes AcceptThread's accept() throw, ending that thread
			// after one connection.
			acceptThread.cancel();
			acceptThread = null;
		}

		// Set before the new thread starts, so its read loop sees the connected state.
		setState(STATE_CONNECTED);

		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ConnectedThread(this, socket, device, listener);
		connectedThread.start();
	}

	/**
	 * Registers for scan mode changes and requests discoverability. The
	 * AcceptThread is started once the adapter becomes connectable.
	 */
	public void start() {
		Log.d(TAG, "start");
		// Unregister any previous receiver
		stop();
		receiver = new StateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		context.registerReceiver(receiver, filter);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the status broadcast reports SCAN_MODE_NONE and no AcceptThread is
		// ever started.
		if (adapter == null) {
			Intent intent = new Intent();
			intent.setAction("com.seltatro.ruulaitv.ACTION_SYNTROL_BLUETOOTH_STATUS_CHANGED");
			intent.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
					BluetoothAdapter.SCAN_MODE_NONE);
			BroadcastSender.broadcastIntent(context, intent);
		} else {
			Intent intent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					BLUETOOTH_DISCOVERABLE_DURATION);
			// Required because the context may be a service, not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Unregister the scan mode receiver
	 */
	public void stop() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] out) {
		if (connectedThread != null) {
			connectedThread.write(out);
		}
	}

	@Override
	public void onIntent(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
			// cloneFilter keeps only action, data and categories, not extras, so the extras are
			// rebuilt below.
			Intent newIntent = intent.cloneFilter();
			int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
					BluetoothAdapter.SCAN_MODE_NONE);
			switch (mode) {
			case BluetoothAdapter.SCAN_MODE_NONE:
				// acceptThread is not cancelled here, so a listener started earlier keeps running.
				setState(STATE_NONE);
				address = null;
				break;
			case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
				setState(STATE_LISTEN);
				// Only one AcceptThread at a time; switching between the two connectable modes
				// does not start another.
				if (acceptThread == null) {
					acceptThread = new AcceptThread(this);
					acceptThread.start();
				}
				address = adapter.getAddress();
				newIntent.putExtra(EXTRA_BLUETOOTH_ADDRESS, address);
				break;
			}
			newIntent.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, mode);
			newIntent
					.setAction("com.seltatro.ruulaitv.ACTION_SYNTROL_BLUETOOTH_STATUS_CHANGED");
			BroadcastSender.broadcastIntent(ctx, newIntent);
		}
	}

}
