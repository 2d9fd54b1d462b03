/*
 * Listens on one TCP port for one channel type. start() binds a non-blocking server channel to the
 * first candidate port that a trial bind finds free, then runs a low-priority thread that polls
 * accept() in a loop. Each accepted socket is made non-blocking and passed to the listener; when
 * no socket is waiting, a command server calls onAcceptIdle instead, so connection servicing runs
 * on this thread. The loop runs while the channel is set and stopped is false.
 */
package com.seltatro.rtvservice.syntrol.socket2;

import android.util.Log;

import com.seltatro.utils.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class SocketServer {

    private static final String TAG = SocketServer.class.getSimpleName();

    /**
     * Tried in this order; the first free one is used.
     */
    private static final List<Integer> candidatePorts = new ArrayList<Integer>();

    static {
        candidatePorts.add(8453);
        candidatePorts.add(8579);
        candidatePorts.add(8724);
        candidatePorts.add(15721);
    }

    public static enum ChannelType {
        COMMAND,
        BINARY
    }

    private ServerSocketChannel serverChannel;

    private final ChannelType channelType;

    private boolean stopped = false;

    private Listener listener = null;

    private Runnable acceptLoop = new Runnable() {
        @Override
        public void run() {
            while (serverChannel != null && !stopped) {
                try {
                    SocketChannel channel = serverChannel.accept();
                    if (channel != null) {
                        // Non-blocking, so a SocketConnection's reads and writes return at once
                        // instead of holding up the accept loop.
                        channel.configureBlocking(false);
                        channel.socket().setKeepAlive(true);
                        channel.socket().setSoTimeout(1000);
                        if (listener != null) {
                            listener.onConnection(channelType, channel);
                        }
                        Logger.d("Incoming connection from: " + channel.socket().getRemoteSocketAddress());
                    } else {
                        // No pending connection: let the command listener service its connections
                        if (channelType == ChannelType.COMMAND) {
                            if (listener != null) {
                                listener.onAcceptIdle();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Errors are logged and the loop continues with its next check.
                    Log.e(TAG, "socket selecting error ", e);
                }
            }
        }
    };

    public SocketServer(ChannelType channelType, Listener listener) {
        this.channelType = channelType;
        this.listener = listener;
    }

    public void start() {
        try {
            serverChannel = ServerSocketChannel.open();
            // If findFreePort returns 0, binding to port 0 lets the system pick any free port.
            serverChannel.socket().bind(new InetSocketAddress(findFreePort()));
            // Non-blocking, so accept() returns null when nothing is pending, which is what
            // triggers onAcceptIdle.
            serverChannel.configureBlocking(false);
            stopped = false;
            Thread handleThread = new Thread(acceptLoop);
            handleThread.setPriority(Thread.MIN_PRIORITY);
            handleThread.start();
        } catch (Exception e) {
            // Leaving the channel null makes getLocalPort report 0, which the caller treats as
            // failure.
            serverChannel = null;
        }
    }

    /**
     * Returns 0 when the server is not running.
     */
    public int getLocalPort() {
        if (serverChannel == null || stopped) {
            return 0;
        }
        return serverChannel.socket().getLocalPort();
    }

    public void close() {
        try {
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close socket error", e);
        } finally {
            // Clearing the channel ends the accept loop at its next check.
            serverChannel = null;
        }
    }

    private int findFreePort() {
        for (int port : candidatePorts) {
            if (isPortFree(port)) {
                return port;
            }
        }
        return 0;
    }

    /**
     * Binds a plain socket to the port and closes it at once; any exception while binding marks
     * the port as taken.
     */
    private boolean isPortFree(int port) {
        boolean free = false;
        try {
            Socket socket = new Socket();
            socket.bind(new InetSocketAddress(port));
            socket.close();
            free = true;
        } catch (Exception e1) {
            free = false;
        }
        return free;
    }

    /**
     * Callbacks run on the server's accept thread.
     */
    public interface Listener {

        public void onConnection(ChannelType channel, SocketChannel socketChannel);

        public void onAcceptIdle();

    }

}
