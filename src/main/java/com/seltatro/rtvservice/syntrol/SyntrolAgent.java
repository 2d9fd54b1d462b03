package com.seltatro.rtvservice.syntrol;

import android.content.Context;
import android.util.Log;

import com.seltatro.ruulaitv.BuildConfig;
import com.seltatro.rtvservice.syntrol.bluetooth.BluetoothController;
import com.seltatro.rtvservice.syntrol.bluetooth.ConnectionCallback;
import com.seltatro.rtvservice.syntrol.bluetooth.JsonBluetoothSession;
import com.seltatro.rtvservice.syntrol.discovery.JmDnsPublisher;
import com.seltatro.rtvservice.syntrol.discovery.LoginPublisher;
import com.seltatro.rtvservice.syntrol.discovery.Publisher;
import com.seltatro.rtvservice.syntrol.net.IpAddressUtils;
import com.seltatro.rtvservice.syntrol.socket.server.SocketServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where phones reach the service: a subclass opens the links (startLinks/closeLinks) and adds its address
 * to getInfo; this base publishes the command port for discovery and carries the Bluetooth link.
 */
public abstract class SyntrolAgent implements SyntrolClient.SessionListener, ConnectionCallback {

    private static final String TAG = SyntrolAgent.class.getSimpleName();

    private final Context context;
    /**
     * Guarded by its own lock, because the publishing thread and closeLinks both change it.
     */
    private final List<Publisher> publishers = new ArrayList<Publisher>();
    private BluetoothController bluetoothController;
    private JsonBluetoothSession bluetoothSession;

    public SyntrolAgent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void start() {
        startLinks();
    }

    public void close() {
        closeLinks();
    }

    protected abstract void startLinks();

    /**
     * Stops the discovery publishers and the Bluetooth link.
     */
    protected void closeLinks() {
        // Holding the lock means a publish already in progress finishes before it is undone.
        synchronized (publishers) {
            for (Publisher publisher : publishers) {
                publisher.unpublish();
            }
            publishers.clear();
        }
        if (bluetoothController != null) {
            bluetoothController.stop();
            bluetoothController = null;
        }
        // Called here directly so the Bluetooth session is released even when the controller does
        // not report the disconnect.
        onDisconnected();
    }

    /**
     * The device name, the Wi-Fi network and the debug flag, as the launcher shows them.
     */
    public JSONObject getInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("devicename", IpAddressUtils.getDeviceName(context));
            info.put("netid", IpAddressUtils.getWifiSsid(context));
            info.put("debug", BuildConfig.DEBUG);
        } catch (JSONException e) {
            Log.e(TAG, "get info failed", e);
        }
        return info;
    }

    /**
     * A server is bound: the command port is published on the local network (mDNS and the login
     * record). That takes a while, so it runs on its own thread and the server is listed (its port
     * in getInfo) meanwhile; a server closed before then is not published.
     */
    public void onBound(final SocketServer server) {
        // Only the command channel is published; servers of other types are ignored.
        if (!SocketServer.ChannelType.COMMAND.equals(server.getType())) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (publishers) {
                    // Checked under the lock, so a server that is no longer open when this thread
                    // runs is not published.
                    if (!server.isOpen()) {
                        return;
                    }
                    publishers.add(new JmDnsPublisher(context, IpAddressUtils.getDeviceName(context), server.getPort()));
                    publishers.add(new LoginPublisher(context, server.getPort()));
                    for (Publisher publisher : publishers) {
                        publisher.publish();
                    }
                }
            }
        }, "syntrol-publish").start();
    }

    /**
     * Starts the Bluetooth controller: it asks to be discoverable and listens once the adapter is.
     */
    public void enableBluetooth() {
        // The controller is reused across calls, and start is called each time.
        if (bluetoothController == null) {
            bluetoothController = new BluetoothController(context, this);
        }
        bluetoothController.start();
    }

    @Override
    public void onData(byte[] data) {
        // Data can arrive before onConnected, so a session is made when the first bytes come in.
        if (bluetoothSession == null) {
            bluetoothSession = new JsonBluetoothSession(this, this);
        }
        bluetoothSession.onBytesReceived(data);
    }

    @Override
    public void onWrite(byte[] buffer) {
        if (bluetoothController != null) {
            bluetoothController.write(buffer);
        }
    }

    @Override
    public void onConnected() {
        // Each new connection gets its own session.
        bluetoothSession = new JsonBluetoothSession(this, this);
    }

    @Override
    public void onDisconnected() {
        // Cleared before release, so anything that calls back into this during release sees no
        // session.
        JsonBluetoothSession session = bluetoothSession;
        bluetoothSession = null;
        if (session != null) {
            session.release();
        }
    }
}
