/*
 * Holds one outgoing byte array and pushes it to a socket channel, possibly over several calls.
 * Call load first; then call writeTo until it returns true. This lets a non-blocking server resume
 * a partial write where it stopped.
 */
package com.seltatro.rtvservice.syntrol.socket;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PacketWriter {

    private static final String TAG = PacketWriter.class.getSimpleName();

    /**
     * Its position records how much has already been sent, which is how a later writeTo resumes.
     */
    private ByteBuffer buffer;

    public void load(byte[] bytes) {
        // ByteBuffer.wrap does not copy the array, so the caller must not change it until the
        // write finishes.
        buffer = ByteBuffer.wrap(bytes);
    }

    /**
     * Returns true once every byte is written. It returns false as soon as the channel accepts
     * nothing, which a non-blocking channel does when its send buffer is full; the remaining bytes
     * stay queued for the next call.
     */
    public boolean writeTo(SocketChannel channel) throws IOException {

        while (buffer.hasRemaining()) {

            int length = channel.write(buffer);
            if (length < 0) {
                throw new EOFException();
            } else if (length == 0) {
                // With 10 bytes loaded, a write of 6 followed by a write of 0 returns false and
                // leaves 4 bytes remaining.
                return false;
            }
        }

        return true;
    }
}
