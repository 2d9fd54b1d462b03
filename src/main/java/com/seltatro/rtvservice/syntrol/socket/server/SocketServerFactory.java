package com.seltatro.rtvservice.syntrol.socket.server;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.net.IpAddressUtils;
import com.seltatro.rtvservice.syntrol.socket.listener.ChannelEventListener;

import java.net.InetAddress;

public final class SocketServerFactory {

    private static final String TAG = SocketServerFactory.class.getSimpleName();

    private SocketServerFactory() {
    }

    /**
     * Opens a server of the type on every interface, or on loopback alone when that is the
     * device's address, and runs it on its own thread; a server that fails to open comes back
     * closed.
     */
    public static SocketServer create(Context context, SocketServer.ChannelType type, ChannelEventListener listener) {
        SocketServer server = new SocketServer(type, listener);
        InetAddress address = IpAddressUtils.getLocalIpAddress(context);
        try {
            // A loopback address binds loopback only; any other address, or none, binds every
            // interface.
            server.open(address != null && address.isLoopbackAddress() ? address : null);
        } catch (Exception e) {
            Log.e(TAG, "open " + type + " server failed", e);
            // Left closed so isOpen reports false; no thread starts and onBound is not called.
            server.close();
            return server;
        }
        new Thread(server, "syntrol-" + type).start();
        // Called after the server's thread has started.
        listener.onBound(server);
        return server;
    }
}
