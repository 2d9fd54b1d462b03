package com.seltatro.rtvservice.syntrol.socket.listener;

import com.seltatro.rtvservice.syntrol.socket.Packet;
import com.seltatro.rtvservice.syntrol.socket.server.SocketServer;

import java.nio.channels.SocketChannel;

/**
 * What a SocketServer reports: a server bound, a channel accepted, bytes received (the packet
 * carries them), a write finished, a channel failed or closed by its peer.
 */
public interface ChannelEventListener extends PacketDispatcher {
    void onBound(SocketServer server);

    void onConnected(Packet packet);

    /**
     * The data is what one read returned, so one message may arrive over several calls.
     */
    void onReceived(Packet packet);

    void onFinished(Packet packet);

    /**
     * Called after the server has cancelled the key and closed the channel, so nothing more can be
     * written to it.
     */
    void onChannelError(SocketChannel channel, Exception e);
}
