/*
 * Runs the socket transport. startLinks closes everything, then creates a COMMAND and a BINARY
 * SocketServer on a new thread and reports the resulting info to SyntrolService. The servers call
 * back through ChannelEventListener: each command connection becomes a SocketConnection, a binary
 * connection becomes the write channel of the connection from the same host address, and received
 * bytes go to the matching connection. Outgoing PacketWriters come back through dispatch and go to
 * every server of the packet's type. The servers and connections lists are each guarded by their
 * own monitor, and connections leave the list only when removeClosedConnections drains
 * pendingRemovals under the connections lock.
 */
package com.seltatro.rtvservice.syntrol.socket;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolAgent;
import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.bluetooth.JsonBluetoothSession;
import com.seltatro.rtvservice.syntrol.net.IpAddressUtils;
import com.seltatro.rtvservice.syntrol.socket.listener.ChannelEventListener;
import com.seltatro.rtvservice.syntrol.socket.server.SocketServer;
import com.seltatro.rtvservice.syntrol.socket.server.SocketServer.ChannelType;
import com.seltatro.rtvservice.syntrol.socket.server.SocketServerFactory;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SocketManager extends SyntrolAgent implements ChannelEventListener, Runnable {

    private static final String TAG = SocketManager.class.getSimpleName();

    /**
     * Holds whatever servers the factory returned; one that failed to open is closed but kept
     * until closeLinks clears the list.
     */
    private final List<SocketServer> servers = new ArrayList<>();
    private final List<SocketConnection> connections = new ArrayList<>();
    /**
     * Connections waiting to be removed from connections; filled under the connections lock and
     * drained by removeClosedConnections.
     */
    private final List<SocketConnection> pendingRemovals = new ArrayList<>();

    public SocketManager(Context context) {
        super(context);
    }

    @Override
    public void startLinks() {
        // Clears old servers and connections before new ones are created, so calling this twice
        // does not leave duplicate servers.
        closeLinks();

        // Servers are created on a new thread so startLinks returns at once.
        new Thread(this).start();
    }

    @Override
    public void run() {
        //start command thread
        SocketServer commandServer = SocketServerFactory.create(getContext(), ChannelType.COMMAND, this);
        if (commandServer != null) {
            synchronized (servers) {
                servers.add(commandServer);
            }
        }

        //start binary thread
        SocketServer binaryServer = SocketServerFactory.create(getContext(), ChannelType.BINARY, this);
        if (binaryServer != null) {
            synchronized (servers) {
                servers.add(binaryServer);
            }
        }

        // Servers that were created but failed to open are closed here but stay in the list until
        // closeLinks clears it.
        synchronized (servers) {
            for (SocketServer server : servers) {
                if (!server.isOpen()) {
                    server.close();
                }
            }
        }

        // Runs only after both servers are created, so the reported info carries whatever ports
        // were bound; a service destroyed meanwhile gets no report.
        SyntrolService service = SyntrolService.getInstance();
        if (service != null) {
            service.onReset(getInfo().toString());
        }
    }

    @Override
    public void closeLinks() {

        // Every connection is queued and drained, leaving the list empty.
        synchronized (connections) {
            for (SocketConnection connection : connections) {
                pendingRemovals.add(connection);
            }
            removeClosedConnections();
        }

        synchronized (servers) {
            for (SocketServer server : servers) {
                server.close();
            }
            servers.clear();
        }

        // Runs after local cleanup, so the superclass sees no remaining servers or connections.
        super.closeLinks();
    }

    @Override
    public JSONObject getInfo() {
        // Starts from the superclass info and adds host, type and ports. An exception is logged
        // and the fields added before it are kept.
        JSONObject info = super.getInfo();

        try {
            InetAddress localIpAddress = IpAddressUtils.getLocalIpAddress(getContext());
            if (localIpAddress != null) {
                info.put("host", localIpAddress.getHostAddress());
            }

            info.put("type", "socket");

            synchronized (servers) {
                for (SocketServer server : servers) {
                    // Only bound servers report a port: cport for COMMAND and bport for BINARY; a
                    // missing key means that server did not bind.
                    if (server.isBound()) {
                        if (server.getType().equals(ChannelType.COMMAND)) {
                            info.put("cport", server.getPort());
                        } else if (server.getType().equals(ChannelType.BINARY)) {
                            info.put("bport", server.getPort());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get port failed", e);
        }

        return info;
    }

    @Override
    public void onConnected(Packet packet) {
        Log.d(TAG, "onConnected from " + packet.getChannel().socket().getInetAddress().getHostName() + ":" + packet.getChannel().socket().getPort());

        switch (packet.getType()) {
            case COMMAND:
                // The same object serves as both PacketDispatcher and SessionListener for the new
                // connection.
                SocketConnection connection = new SocketConnection(packet.getChannel(), this, this);
                synchronized (connections) {
                    connections.add(connection);
                }
                break;
            case BINARY:
                synchronized (connections) {
                    for (SocketConnection con : connections) {
                        // The binary socket is matched to the first connection whose command
                        // socket has the same host address. Two clients behind one address would
                        // both match the first connection in the list.
                        if (con.getSocketChannel().socket() == null) continue;
                        if (con.getSocketChannel().socket().getInetAddress().getHostAddress().equals(packet.getRemoteAddress().getHostAddress())) {
                            con.setWriteChannel(packet.getChannel());
                            return;
                        }
                    }

                    //no such registered device, disconnect the socket
                    try {
                        // A binary socket from an address with no command connection is closed at
                        // once.
                        packet.getChannel().close();
                    } catch (Exception e) {
                        Log.e(TAG, "close invalid binary socket failed", e);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Command bytes go to the JSON parser and binary bytes to the file being written.
     */
    @Override
    public void onReceived(Packet packet) {
        SocketConnection connection = null;
        switch (packet.getType()) {
            case COMMAND:
                synchronized (connections) {
                    for (SocketConnection con : connections) {
                        // Command packets are matched by channel equality with each connection's
                        // command socket; a packet with no match is dropped.
                        if (con.getSocketChannel().equals(packet.getChannel())) {
                            connection = con;
                            break;
                        }
                    }
                    if (connection != null) {
                        // Parsing runs while the connections lock is held, so onConnected,
                        // closeLinks and other lookups wait until it finishes.
                        connection.receive(packet.getData());
                    }
                }
                break;
            case BINARY:
                connection = null;
                synchronized (connections) {
                    for (SocketConnection con : connections) {
                        // A connection without a write channel yet is passed over.
                        if (packet.getChannel().equals(con.getWriteChannel())) {
                            connection = con;
                            break;
                        }
                    }
                    if (connection != null) {
                        // Chunks go to the connection whose write channel received them;
                        // writeFileChunk drops them if no file is prepared.
                        connection.writeFileChunk(packet.getData());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinished(Packet packet) {

    }

    @Override
    public void dispatch(Packet packet, PacketWriter packetWriter) {
        // Holding the servers lock keeps closeLinks from clearing the list mid-loop; both servers
        // receive the writer only if they share the packet's type.
        synchronized (servers) {
            for (SocketServer server : servers) {
                if (server.getType().equals(packet.getType())) {
                    server.write(packet.getChannel(), packetWriter);
                }
            }
        }
    }

    @Override
    public void onChannelError(SocketChannel channel, Exception e) {
        synchronized (connections) {
            for (SocketConnection connection : connections) {
                // Identity comparison against the command socket, so an error on a binary channel
                // disconnects nothing here.
                if (connection.getSocketChannel() == channel) {
                    connection.disconnect();
                }
            }
            // Drains whatever removals are queued at this point.
            removeClosedConnections();
        }
    }

    @Override
    public boolean acceptConnection(SyntrolClient client) {
        boolean valid = true;
        Log.d(TAG, "onConnected:" + client);

        if (client instanceof SocketConnection) {
            synchronized (connections) {
                SocketConnection conn = (SocketConnection) client;

                for (SocketConnection connection : connections) {
                    if (connection != conn) {
                        // conn.getClientId() must be non-null here, since equals is called on it.
                        if (conn.getClientId().equals(connection.getClientId())) {
                            // Each other connection with the same client id is disconnected, and
                            // the result becomes false.
                            connection.disconnect();
                            valid = false;
                        }
                    }
                }
                if (!valid) {
                    // Nested synchronized on connections is reentrant, so this call does not
                    // deadlock.
                    removeClosedConnections();
                }
            }
        } else if (client instanceof JsonBluetoothSession) {

        }

        // Stays true for Bluetooth sessions and for any client of another type.
        return valid;
    }

    @Override
    public void onConnectionLost(SyntrolClient client) {
        if (client instanceof SocketConnection) {
            // Only queued here, under the connections lock as removeClosedConnections drains the
            // queue under it; removal happens on its next call.
            synchronized (connections) {
                pendingRemovals.add((SocketConnection) client);
            }
        } else if (client instanceof JsonBluetoothSession) {
            ((JsonBluetoothSession) client).disconnect();
        }
    }

    private void removeClosedConnections() {
        synchronized (connections) {
            // Each queued connection is removed by equals; one that is queued twice or already
            // gone has no further effect.
            for (SocketConnection connection : pendingRemovals) {
                connections.remove(connection);
            }
            pendingRemovals.clear();
        }
    }

}
