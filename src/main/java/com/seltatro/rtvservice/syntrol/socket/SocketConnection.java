/*
 * Serves one client over a command socket, plus a separate binary write channel that SocketManager
 * attaches later. receive decodes command bytes, splits them into JSON frames ending in "};",
 * checks the client id, and routes each frame: register or connect before registration, and
 * unregister, config or handleAction after it. Outgoing commands and file chunks are wrapped in
 * PacketWriters and passed to the PacketDispatcher, which hands them to the server for their
 * channel type; each file send runs on its own thread. Incoming file bytes need prepareReceive to
 * open a PendingFile first. writeFileChunk then appends to it and reports SEND_DONE or
 * SEND_FAILED, and startTransfer reports BUSY while the PendingFile is open.
 */
package com.seltatro.rtvservice.syntrol.socket;

import android.util.Log;

import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.file.FileInfo;
import com.seltatro.rtvservice.syntrol.socket.listener.PacketDispatcher;
import com.seltatro.rtvservice.syntrol.socket.server.SocketServer.ChannelType;
import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection extends SyntrolClient {

    private static final String TAG = SocketConnection.class.getSimpleName();

    private final SocketChannel socketChannel;
    private SocketChannel writeChannel;
    private PacketDispatcher dispatcher;
    private StringBuilder buffer;
    private PendingFile pendingFile;

    /**
     * Holds the tail bytes of the last chunk that did not make up a whole character, and is
     * prepended to the next chunk.
     */
    private volatile byte[] pendingBytes;
    /**
     * Used only inside receive as scratch, holding the length of pendingBytes.
     */
    private int pendingLength;

    /**
     * Timestamp of the previous parsed frame, compared with each new frame's time to decide
     * whether its action is handled.
     */
    private long lastTime;
    private long maxDelay;

    public SocketConnection(SocketChannel socketChannel, PacketDispatcher dispatcher, SessionListener sessionListener) {
        super(sessionListener);

        this.dispatcher = dispatcher;
        this.socketChannel = socketChannel;

        // With Long.MAX_VALUE, any frame whose time difference is below it passes the delay check.
        maxDelay = Long.MAX_VALUE;

        try {
            // Turns off Nagle's algorithm so small command frames are sent at once instead of
            // being batched.
            this.socketChannel.socket().setTcpNoDelay(true);
        } catch (Exception e) {
            Log.e(TAG, "set socket no delay failed", e);
        }

        buffer = new StringBuilder();

        init();
    }

    protected SocketChannel getSocketChannel() {
        return socketChannel;
    }

    protected void setWriteChannel(SocketChannel writeChannel) {
        this.writeChannel = writeChannel;
    }

    protected SocketChannel getWriteChannel() {
        return writeChannel;
    }

    protected void receive(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        pendingLength = pendingBytes == null ? 0 : pendingBytes.length;
        byte[] buf = new byte[pendingLength + data.length];

        if (pendingLength > 0) {
            System.arraycopy(pendingBytes, 0, buf, 0, pendingLength);
        }
        System.arraycopy(data, 0, buf, pendingLength, data.length);

        try {
            // A character whose bytes are split between two chunks waits in pendingBytes for the
            // rest, so it is decoded whole.
            int complete = completeUtf8Length(buf);
            String json = new String(buf, 0, complete, "UTF-8");
            // Any incomplete character bytes left at the end are kept for the next call; if
            // complete equals buf.length this is an empty array.
            pendingBytes = Arrays.copyOfRange(buf, complete, buf.length);

            buffer.append(json);

            // each frame is a JSON object terminated by "};"
            while (true) {
                // Example: buffer {"a":1};{"b" gives end 6, frame {"a":1}, and the delete below
                // removes 8 characters, leaving {"b" to wait for more data.
                int end = buffer.indexOf("};");

                // -1 means no full frame is buffered yet, so the partial text waits for the next
                // chunk.
                if (end <= 0) {
                    break;
                }

                // end + 1 keeps the closing brace but drops the semicolon, so the frame is a
                // complete JSON object.
                String frame = buffer.substring(0, end + 1);
                try {
                    JSONObject jsonData = new JSONObject(frame);

                    long time = jsonData.optLong("time");
                    String clientId = jsonData.optString("client_uuid");
                    String action = jsonData.optString("action");

                    // The first frame's client_uuid binds this connection; a frame missing the
                    // field yields an empty string from optString.
                    if (getClientId() == null) {
                        setClientId(clientId);
                    } else {
                        if (!clientId.equals(getClientId())) {
                            // A frame whose id differs ends the connection and returns, leaving
                            // the rest of the buffer unprocessed.
                            disconnect();
                            Log.d(TAG, "not equal uuid (" + clientId + "," + getClientId() + ")");
                            return;
                        }
                    }

                    if (isRegistered()) {
                        if ("unregister".equals(action)) {
                            unregister();
                        } else if ("config".equals(action)) {
                            applyConfig(jsonData.optJSONObject("detail"));
                        } else if ((time - lastTime) < maxDelay) {
                            handleAction(action, jsonData.optJSONObject("detail"));
                        }
                    } else {
                        if ("register".equals(action)) {
                            register(jsonData.optJSONObject("detail"));
                            // Before registration every action other than register and connect is
                            // ignored.
                            onRegistered();
                        } else if ("connect".equals(action)) {
                            connect();
                        }
                    }

                    // Updated after every parsed frame, including ones whose action was skipped,
                    // so the next delay check measures from this frame.
                    lastTime = time;
                } catch (JSONException e) {
                    Logger.e("parse read data error", e);
                } finally {
                    // Runs even when parsing fails, so a malformed frame is discarded and the loop
                    // moves on instead of finding it again.
                    buffer.delete(0, end + 2);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Keeps every byte for a later attempt; only an unsupported charset reaches this.
            pendingBytes = buf;
        }
    }

    protected void writeFileChunk(byte[] data) {
        // Read once into a local so the field can be set to null below without affecting this
        // call.
        PendingFile pendingFile = this.pendingFile;
        if (pendingFile != null) {
            // Locks on the PendingFile itself, so writes and the close/clear steps for one file do
            // not interleave.
            synchronized (pendingFile) {
                try {
                    pendingFile.write(data);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    super.notifyStatus(SEND_FAILED, pendingFile.info);
                    pendingFile.close();
                    this.pendingFile = null;
                    return;
                }

                // A file is complete once the bytes written reach the announced size; a size of 0
                // completes on the first chunk.
                if (pendingFile.offset >= pendingFile.total) {
                    super.notifyStatus(SEND_DONE, pendingFile.info);
                    pendingFile.close();
                    this.pendingFile = null;
                }
            }
        }
    }


    @Override
    protected void sendCommand(JSONObject data) {
        // Commands always go on the command socket.
        sendPacket(ChannelType.COMMAND, data);
    }

    protected void sendPacket(ChannelType type, Object data) {
        try {
            if (type.equals(ChannelType.COMMAND)) {
                PacketWriter packetWriter = new PacketWriter();
                // The appended ";" follows the JSON object's closing brace, producing the "};"
                // terminator that receive also splits on.
                packetWriter.load((data.toString() + ";").getBytes("UTF-8"));
                dispatcher.dispatch(new Packet(type, socketChannel), packetWriter);
            } else if (type.equals(ChannelType.BINARY)) {
                PacketWriter packetWriter = new PacketWriter();
                dispatcher.dispatch(new Packet(type, socketChannel), packetWriter);
            }
        } catch (Exception e) {
            // Any failure to encode or dispatch drops the whole connection.
            Log.e(TAG, "send data failed", e);
            disconnect();
        }
    }

    @Override
    public int startTransfer(String folder, String path, long size, String tag) {
        // Checks run in order. For example, a write channel still connecting returns
        // STATUS_CONNECTING even when a received file is open.
        if (writeChannel == null) {
            return STATUS_NO_SOCKET;
        }

        if (writeChannel.isConnectionPending()) {
            return STATUS_CONNECTING;
        }

        // pendingFile is the file being received on this connection, so a new transfer waits until
        // it ends.
        if (pendingFile != null) {
            return STATUS_BUSY;
        }

        if (writeChannel.isConnected()) {
            return super.startTransfer(folder, path, size, tag);
        } else {
            return STATUS_CLOSED;
        }
    }

    @Override
    public void prepareReceive(FileInfo fileInfo) {
        // Replaces the current pendingFile reference; the incoming binary chunks go to this one
        // from now on.
        pendingFile = new PendingFile(fileInfo);
        try {
            pendingFile.open();
        } catch (FileNotFoundException e) {
            // If the target cannot be opened, or lies outside the cache root, pendingFile is
            // cleared and writeFileChunk drops the chunks that arrive.
            pendingFile.close();
            pendingFile = null;
        }
    }

    @Override
    public void sendFile(FileInfo fileInfo) {
        // Reading and dispatching the file runs on its own thread so the caller is not blocked.
        new Thread(new FileSendTask(this, fileInfo)).start();
    }

    private void closeChannel(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Releases the client state through SyntrolClient first, then closes both sockets; closing
        // a null write channel is skipped.
        super.release();

        closeChannel(socketChannel);
        closeChannel(writeChannel);
    }

    /**
     * State for one file being received: the output stream, the bytes written so far, and the
     * expected total.
     */
    private final class PendingFile {
        FileInfo info;
        long offset;
        long total;
        FileOutputStream stream;

        public PendingFile(FileInfo info) {
            this.info = info;
        }

        void open() throws FileNotFoundException {
            offset = 0;
            total = info.getFileSize();
            File root = CacheManager.getInstance().getFallbackDisk().getRoot();
            // Folder and file name come from the FileInfo as given, so they may contain separators
            // or ".." segments; isInside checks the resolved result.
            String pathName = root.getPath() + "/" + info.getFolder() + "/" + info.getFileName();
            File target = new File(pathName);
            if (!isInside(root, target)) {
                throw new FileNotFoundException(pathName);
            }
            // FileOutputStream replaces any existing file at this path instead of appending.
            stream = new FileOutputStream(target);
        }

        /**
         * Compares canonical paths, which resolve ".." and symlinks. It adds a trailing separator
         * so that with root /cache, the path /cache2/x does not count as inside.
         */
        private boolean isInside(File root, File target) throws FileNotFoundException {
            try {
                String rootPath = root.getCanonicalPath();
                if (!rootPath.endsWith(File.separator)) {
                    rootPath = rootPath + File.separator;
                }
                return target.getCanonicalPath().startsWith(rootPath);
            } catch (IOException e) {
                // Failure to resolve either path is reported as not found, so open refuses the
                // file.
                throw new FileNotFoundException(target.getPath());
            }
        }

        void write(byte[] data) throws IOException {
            stream.write(data);
            // offset counts bytes written so far, which writeFileChunk compares with total.
            offset += data.length;
        }

        void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Set to null so a second close does nothing.
                stream = null;
            }
        }
    }

    /**
     * Reads a file in chunks of up to 1024 bytes and dispatches each chunk on the BINARY channel
     * to writeChannel, then reports the end of the file.
     */
    private class FileSendTask implements Runnable {

        private WeakReference<SocketConnection> connectionRef;
        private FileInfo file;

        public FileSendTask(SocketConnection connection, FileInfo file) {
            this.connectionRef = new WeakReference<>(connection);
            this.file = file;
        }

        @Override
        public void run() {
            FileChannel channel = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file.getFilePath());
                channel = fis.getChannel();
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                while (channel.read(byteBuffer) != -1) {
                    int position = byteBuffer.position();
                    // Each chunk gets a new array the size of the bytes read, because PacketWriter
                    // wraps arrays without copying while byteBuffer is reused for the next read.
                    byte[] buf = new byte[position];
                    // rewind resets position to 0 so get copies from the start of the bytes just
                    // read; clear then readies the buffer for the next read.
                    byteBuffer.rewind();
                    byteBuffer.get(buf);
                    byteBuffer.clear();
                    PacketWriter packetWriter = new PacketWriter();
                    packetWriter.load(buf);
                    dispatcher.dispatch(new Packet(ChannelType.BINARY, writeChannel), packetWriter);
                }
                // Closing the stream also closes its FileChannel.
                fis.close();
            } catch (IOException e) {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                Log.e(TAG, e.getMessage(), e);
            }
            // Runs after success or failure alike, so listeners get onFileEnd even when reading
            // the file failed.
            SocketConnection connection = connectionRef.get();
            if (connection != null) {
                connection.onFileEnd(file);
            }
        }
    }
}
