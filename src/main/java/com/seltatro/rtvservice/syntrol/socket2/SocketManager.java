/*
 * Runs the socket transport: start() opens a command server and a binary server on a background
 * thread, advertises the command port through publishers and hands the address to the service, and
 * stop() closes both servers and withdraws the advertisements. Each accepted command socket
 * becomes a SocketConnection kept in connections. Whenever no socket is waiting, the command
 * server's accept thread calls onAcceptIdle, which updates every connection and then removes those
 * reported closed. Binary sockets are accepted but not kept.
 */
package com.seltatro.rtvservice.syntrol.socket2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolAgent;
import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.discovery.JmDnsPublisher;
import com.seltatro.rtvservice.syntrol.discovery.LoginPublisher;
import com.seltatro.rtvservice.syntrol.discovery.Publisher;
import com.seltatro.utils.logger.Logger;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager extends SyntrolAgent implements SocketServer.Listener {

	private static final String TAG = SocketManager.class.getSimpleName();

	private SocketServer commandServer;

	private SocketServer binaryServer;

	/**
	 * Guarded by its own lock for both adding and the update pass.
	 */
	private final List<SocketConnection> connections = new ArrayList<SocketConnection>();

	private final List<Publisher> workers = new ArrayList<Publisher>();

	/**
	 * onConnectionClosed only queues a client here, so connections is never changed while
	 * onAcceptIdle iterates it; entries are removed after the update pass.
	 */
	private final List<SocketConnection> pendingRemoval = new ArrayList<SocketConnection>();

	public SocketManager(Context context) {
		super(context);
	}

	@Override
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stops first so a restart does not leave earlier servers bound or publishers
				// active.
				SocketManager.this.stop();
				commandServer = new SocketServer(SocketServer.ChannelType.COMMAND, SocketManager.this);
				binaryServer = new SocketServer(SocketServer.ChannelType.BINARY, SocketManager.this);
				commandServer.start();
				binaryServer.start();
				// A port of 0 means a server failed to open or bind; both are then closed and
				// nothing is published.
				if (commandServer.getLocalPort() <= 0 || binaryServer.getLocalPort() <= 0)
				{
					SocketManager.this.stop();
					return;
				}
				// Both publishers advertise the command port only.
				workers.add(new JmDnsPublisher(getContext(), com.seltatro.rtvservice.syntrol.net.IpAddressUtils.getDeviceName(SyntrolService.getInstance()), commandServer.getLocalPort()));
				workers.add(new LoginPublisher(getContext(), commandServer.getLocalPort()));
				for (Publisher publisher : workers) {
					publisher.publish();
				} 

				// The reset message is sent only when a local address with non-empty text exists;
				// a JSONException is only logged and the partly filled object is still sent.
				InetAddress address = com.seltatro.rtvservice.syntrol.net.IpAddressUtils.getLocalIpAddress(getContext());
				if(null != address){
					String ip = address.getHostAddress();
					if(!TextUtils.isEmpty(ip)){
						JSONObject requestObj = new JSONObject();
						try {
							requestObj.put("netid", com.seltatro.rtvservice.syntrol.net.IpAddressUtils.getWifiSsid(getContext()));
							requestObj.put("host", ip);
							requestObj.put("port", commandServer.getLocalPort());
							requestObj.put("debug", false);
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage(),e);
						}

						SyntrolService.getInstance().onReset(requestObj.toString());
					}
					Logger.d("address:"+ip+" port:"+commandServer.getLocalPort());
				}

			}
		}).start();

	}

	@Override
	public void stop() {
		// The null checks let stop run before any start, as start itself does.
		if (commandServer != null) {
			commandServer.close();
			commandServer = null;
		}
		if (binaryServer != null) {
			binaryServer.close();
			binaryServer = null;
		}
		for (Publisher publisher : workers) {
			publisher.unpublish();
		}
		workers.clear();
	}

	@Override
	public void onConnection(SocketServer.ChannelType channel, SocketChannel socketChannel) {
		Log.d(TAG, "onConnected");
		if (socketChannel == null) {
			return;
		}
		switch (channel) {
		// Binary sockets are neither stored nor attached to a connection here.
		case BINARY:
			break;
		case COMMAND:
			// The manager is the connection's session listener, so its close and accept callbacks
			// come back here.
			SocketConnection connection = new SocketConnection(this);
			connection.setCommandChannel(socketChannel);
			synchronized (connections) {
				connections.add(connection);
			}
			break;
		}
	}

	@Override
	public void onAcceptIdle() {
		// Each update may read, dispatch and write for its connection; removals follow the full
		// pass, and disconnect is called again on every removed connection.
		synchronized (connections) {
			for (SocketConnection c : connections) {
				c.update();
			}
			for (SocketConnection c : pendingRemoval) {
				connections.remove(c);
				c.disconnect();
			}
			pendingRemoval.clear();
		}
	}

	@Override
	public boolean acceptConnection(SyntrolClient client) {
		// Example: if a connection with uuid u exists and a new one also reports u, the newcomer
		// is disconnected and false is returned, while the existing one stays.
		if (client instanceof SocketConnection) {
			// Reject a second connection from a client uuid that is already connected
			for (SocketConnection c : connections) {
				if (c != client && client.getClientUuid().equals(c.getClientUuid())) {
					((SocketConnection) client).disconnect();
					return false;
				}
			}
		}
		Log.d(TAG, "connected " + client);
		return true;
	}

	@Override
	public void onConnectionClosed(SyntrolClient client) {
		// Clients of other types are ignored.
		if (client instanceof SocketConnection) {
			pendingRemoval.add((SocketConnection) client);
		}
	}

	@Override
	public JSONObject getConnectionInfo() {
		// Returns null until both servers exist; any exception while building, such as a null
		// local address, also yields null.
		if (commandServer != null && binaryServer != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("type", "socket");
				json.put("host", com.seltatro.rtvservice.syntrol.net.IpAddressUtils.getLocalIpAddress(getContext()).getHostAddress());
				json.put("cport", commandServer.getLocalPort());
				json.put("bport", binaryServer.getLocalPort());
			} catch (Exception e) {
				json = null;
			}
			return json;
		}
		return null;
	}

}
