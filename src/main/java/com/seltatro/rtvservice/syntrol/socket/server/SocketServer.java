/*
 * Runs a non-blocking TCP server on one selector thread. open binds the first free candidate port
 * and registers for accepts, then run loops on select until close. Accepted channels go to
 * onConnected, and each read is copied into a new Packet for onReceived. write can be called from
 * any thread and hands a packet to the loop through a concurrent queue. The loop writes each
 * channel's packets in order, reports each one completed through onFinished, and closes a channel
 * before reporting its IOException through onChannelError.
 */
package com.seltatro.rtvservice.syntrol.socket.server;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.socket.Packet;
import com.seltatro.rtvservice.syntrol.socket.PacketWriter;
import com.seltatro.rtvservice.syntrol.socket.listener.ChannelEventListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A non-blocking TCP server of one channel type, run by one thread: it accepts, hands the bytes it
 * reads to the listener, writes what is queued for its own channels in order, and reports channel
 * errors.
 */
public class SocketServer implements Runnable {

    private static final String TAG = SocketServer.class.getSimpleName();

    /** Tried in order; when all are taken any free port is bound. */
    private static final int[] CANDIDATE_PORTS = {8453, 8579, 8724, 15721};

    public enum ChannelType {
        COMMAND,
        BINARY
    }

    private final ChannelType type;
    private final ChannelEventListener listener;
    /**
     * Filled by write on caller threads and drained only by the selector thread in queueWrites,
     * hence the concurrent queue.
     */
    private final Queue<Packet> writes = new ConcurrentLinkedQueue<Packet>();
    /**
     * Used only on the selector thread; a read takes at most 8192 bytes, so 10000 waiting bytes
     * reach the listener as at least two packets, such as 8192 then 1808.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    private ServerSocketChannel serverChannel;
    private Selector selector;
    /**
     * Volatile because close sets it from another thread while run checks it between selects.
     */
    private volatile boolean closed;

    SocketServer(ChannelType type, ChannelEventListener listener) {
        this.type = type;
        this.listener = listener;
    }

    /**
     * Binds to the address given (null for every interface).
     */
    void open(InetAddress address) throws IOException {
        serverChannel = bind(address);
        serverChannel.configureBlocking(false);
        selector = Selector.open();
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
    }

    private static ServerSocketChannel bind(InetAddress address) throws IOException {
        // Each candidate that fails to bind has its channel closed before the next is tried; if
        // all four fail, port 0 lets the system pick one, which getPort then reports.
        for (int port : CANDIDATE_PORTS) {
            ServerSocketChannel channel = ServerSocketChannel.open();
            try {
                channel.socket().bind(new InetSocketAddress(address, port));
                return channel;
            } catch (IOException e) {
                channel.close();
            }
        }
        ServerSocketChannel channel = ServerSocketChannel.open();
        channel.socket().bind(new InetSocketAddress(address, 0));
        return channel;
    }

    public ChannelType getType() {
        return type;
    }

    public boolean isOpen() {
        return !closed && serverChannel != null && serverChannel.isOpen();
    }

    public boolean isBound() {
        // isOpen is checked first, so a server whose open failed, with serverChannel still null,
        // answers false instead of throwing.
        return isOpen() && serverChannel.socket().isBound();
    }

    public int getPort() {
        return serverChannel.socket().getLocalPort();
    }

    /**
     * Queues the writer for the channel; a channel this server did not accept is left alone.
     */
    public void write(SocketChannel channel, PacketWriter packetWriter) {
        if (closed || channel == null) {
            return;
        }
        Packet packet = new Packet(type, channel);
        packet.setAttachment(packetWriter);
        writes.add(packet);
        // Wakes the blocked select so queueWrites hands the packet over without waiting for other
        // traffic.
        selector.wakeup();
    }

    public void close() {
        closed = true;
        try {
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close server failed", e);
        }
        if (selector != null) {
            selector.wakeup();
        }
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                selector.select();
                queueWrites();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector never removes keys from its selected set itself; without this a
                    // key would be handled again after the next select.
                    keys.remove();
                    handle(key);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "select failed", e);
        } finally {
            // Runs on normal exit and after any failure, closing accepted channels as well as the
            // listening one.
            for (SelectionKey key : selector.keys()) {
                closeQuietly(key);
            }
            try {
                selector.close();
            } catch (IOException e) {
                Log.e(TAG, "close selector failed", e);
            }
        }
    }

    private void handle(SelectionKey key) {
        try {
            if (!key.isValid()) {
                return;
            }
            if (key.isAcceptable()) {
                SocketChannel channel = serverChannel.accept();
                // In non-blocking mode accept returns null when no connection is pending.
                if (channel != null) {
                    channel.configureBlocking(false);
                    channel.socket().setKeepAlive(true);
                    // The ArrayDeque attached here is this channel's own write queue, which
                    // queueWrites and flush cast back; only this thread touches it.
                    channel.register(selector, SelectionKey.OP_READ, new ArrayDeque<Packet>());
                    listener.onConnected(new Packet(type, channel));
                }
                return;
            }
            if (key.isReadable()) {
                SocketChannel channel = (SocketChannel) key.channel();
                readBuffer.clear();
                int count = channel.read(readBuffer);
                if (count < 0) {
                    // A negative count means the peer closed; the EOFException takes the
                    // IOException path below, closing the channel and reporting it.
                    throw new EOFException();
                }
                if (count > 0) {
                    // The bytes are copied out so the shared buffer can be reused on the next read
                    // while the listener keeps its packet.
                    byte[] data = new byte[count];
                    readBuffer.flip();
                    readBuffer.get(data);
                    Packet packet = new Packet(type, channel);
                    packet.setData(data);
                    listener.onReceived(packet);
                }
            }
            // A key can be readable and writable in the same select, so the flush follows the read
            // in one call, after checking again that the key is valid.
            if (key.isValid() && key.isWritable()) {
                flush(key);
            }
        } catch (IOException e) {
            // When accept fails the key belongs to the listening channel, so that channel is
            // closed and nothing is reported to the listener.
            closeQuietly(key);
            if (key.channel() instanceof SocketChannel) {
                listener.onChannelError((SocketChannel) key.channel(), e);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "handle channel failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void queueWrites() {
        Packet packet;
        while ((packet = writes.poll()) != null) {
            SelectionKey key = packet.getChannel().keyFor(selector);
            // A packet for a channel not registered with this selector, or already closed, is
            // dropped here.
            if (key != null && key.isValid()) {
                ((Queue<Packet>) key.attachment()).add(packet);
                try {
                    flush(key);
                } catch (IOException e) {
                    closeQuietly(key);
                    listener.onChannelError(packet.getChannel(), e);
                }
            }
        }
    }

    /**
     * Writes the channel's queue in order; what the channel does not take now waits for OP_WRITE.
     */
    @SuppressWarnings("unchecked")
    private void flush(SelectionKey key) throws IOException {
        Queue<Packet> queue = (Queue<Packet>) key.attachment();
        while (!queue.isEmpty()) {
            Packet packet = queue.peek();
            // A false result leaves the packet at the head, so its remainder goes first on the
            // next OP_WRITE and the packets behind it keep their order.
            if (!((PacketWriter) packet.getAttachment()).writeTo(packet.getChannel())) {
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                return;
            }
            queue.poll();
            listener.onFinished(packet);
        }
        // Write interest is dropped once the queue is empty, since a socket with buffer room is
        // almost always writable and select would otherwise return at once on every loop.
        key.interestOps(SelectionKey.OP_READ);
    }

    private static void closeQuietly(SelectionKey key) {
        key.cancel();
        try {
            key.channel().close();
        } catch (IOException e) {
            Log.e(TAG, "close channel failed", e);
        }
    }
}
