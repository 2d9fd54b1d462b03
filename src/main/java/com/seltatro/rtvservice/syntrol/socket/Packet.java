/*
 * Pairs a socket channel with the ChannelType of the server that accepted it, and can carry the
 * bytes read for one event plus an arbitrary attachment. The socket servers and SocketManager pass
 * it around: onConnected uses only the channel and type, onReceived reads getData, and dispatch
 * uses the type to pick the server that writes. Every query method delegates to the channel or its
 * Socket, so it reflects the channel's live state rather than a snapshot.
 */
package com.seltatro.rtvservice.syntrol.socket;

import com.seltatro.rtvservice.syntrol.socket.server.SocketServer.ChannelType;

import java.net.InetAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class Packet {

    /**
     * Stays null until setData is called; SocketManager forwards it unchecked to receive or
     * writeFileChunk, and receive ignores null or empty arrays.
     */
    private byte[] data = null;
    private SocketChannel channel;
    private ChannelType type;

    /**
     * Package-private, so classes in this package can set it directly as well as through
     * setAttachment.
     */
    Object attachment;

    public Packet(ChannelType type, SocketChannel channel) {
        this.type = type;
        this.channel = channel;
    }

    public ChannelType getType() {
        return type;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /**
     * Socket.getInetAddress returns null while the socket is not connected, so callers that chain
     * getHostAddress onto this need a connected channel.
     */
    public InetAddress getRemoteAddress() {
        return channel.socket().getInetAddress();
    }

    public int getRemotePort() {
        return channel.socket().getPort();
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    public boolean isBlocking() {
        return channel.isBlocking();
    }

    public boolean isConnectionPending() {
        return channel.isConnectionPending();
    }

    /**
     * This and the next two getters throw SocketException when the socket option cannot be read,
     * for example once the socket is closed.
     */
    public boolean isKeepAlive() throws SocketException {
        return channel.socket().getKeepAlive();
    }

    public int getSoTimeout() throws SocketException {
        return channel.socket().getSoTimeout();
    }

    public boolean isTcpNoDelay() throws SocketException {
        return channel.socket().getTcpNoDelay();
    }

    public boolean isClosed() {
        return channel.socket().isClosed();
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return attachment;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
