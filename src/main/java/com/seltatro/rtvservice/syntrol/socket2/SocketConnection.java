/*
 * Serves one client over a non-blocking command socket: each update() reads the bytes that have
 * arrived, decodes them as UTF-8, cuts the gathered text into JSON frames ending in "};" and
 * dispatches each frame by its action field, then drains the inherited message queue onto the same
 * socket. When no client uuid is set yet, the first parsed frame's client_uuid is adopted, and a
 * later frame with a different uuid ends the connection. Before registration only register and
 * connect are handled; after it, unregister and config are always handled and other actions only
 * pass a time-gap check. End of stream, or a read or write failure, closes both channels through
 * disconnect().
 */
package com.seltatro.rtvservice.syntrol.socket2;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.file.FileInfo;
import com.seltatro.utils.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection extends SyntrolClient {

    private static final String TAG = SocketConnection.class.getSimpleName();

    /**
     * Largest allowed gap between the time fields of consecutive frames for a registered client's
     * ordinary action to be dispatched; the default of Long.MAX_VALUE lets nearly any gap through.
     */
    private long timeout = Long.MAX_VALUE;
    /**
     * Time field of the previous parsed frame; it is updated after every frame, whatever its
     * action, so the gap check always compares neighbouring frames.
     */
    private long lastTime = 0;

    private SocketChannel commandChannel;
    private SocketChannel binaryChannel;

    /**
     * Holds undecoded bytes between reads and is left in write mode (after compact) so the next
     * read appends.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 1024);
    /**
     * Reused for every outgoing chunk; at most 1024 bytes are put into it at a time.
     */
    private ByteBuffer writeBuffer = ByteBuffer.allocate(1024 * 1024);
    /**
     * Decoded text not yet cut into frames; a partial frame waits here until its "};" arrives.
     */
    private StringBuffer receivedText=new StringBuffer();
    // Kept per connection: the bytes of a character split between two reads stay in readBuffer
    // until the rest arrives.
    private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

    public SocketConnection(SyntrolClient.SessionListener listener) {
        super(listener);
    }

    public SocketChannel getCommandChannel() {
        return commandChannel;
    }

    /**
     * Turns on TCP_NODELAY so small JSON frames are sent without Nagle delay, then tells the base
     * class the channel is open; a failure to set the option is only logged.
     */
    public void setCommandChannel(SocketChannel channel) {
        commandChannel = channel;
        try {
            getCommandChannel().socket().setTcpNoDelay(true);
        } catch (Exception e) {
            Log.e(TAG, "set socket no delay failed", e);
        }
        onChannelOpened();
    }

    public SocketChannel getBinaryChannel() {
        return binaryChannel;
    }

    public void setBinaryChannel(SocketChannel channel) {
        binaryChannel = channel;
    }

    public void update() {
        service();
    }

    /**
     * Returns early once disconnect() has cleared the channel. Reading comes before writing, so
     * anything queued while handling the frames just read goes out in the same pass; a channel
     * neither connected nor pending is dropped.
     */
    private void service() {
        if (getCommandChannel() == null) {
            return;
        }
        if (getCommandChannel().isConnected()) {
            readData();
            writeData();
        } else if (!getCommandChannel().isConnectionPending()) {
            Log.e(TAG, "remote connection pending");
            disconnect();
        }
    }

    private void readData() {
        int count = 0;
        try {
            // The channel is non-blocking, so this returns 0 when nothing has arrived and -1 at
            // end of stream.
            count = this.getCommandChannel().read(readBuffer);
            if (count > 0) {
                readBuffer.flip();
                // Sizing by the byte count is enough, because UTF-8 never decodes to more chars
                // than it has bytes (a 4-byte sequence yields a 2-char surrogate pair).
                CharBuffer chars = CharBuffer.allocate(readBuffer.remaining());
                // With endOfInput false, an incomplete trailing sequence is left unconsumed;
                // compact then moves those bytes to the front, so a 3-byte character of which 2
                // bytes arrived is finished by the next read.
                decoder.decode(readBuffer, chars, false);
                readBuffer.compact();
                chars.flip();
                String newStr = chars.toString();

                receivedText.append(newStr);

                // Each message is a JSON object terminated by ';'
                int endIndex=0;
                // Example: text {"action":"connect"};{"act gives endIndex at the closing brace,
                // the frame is {"action":"connect"}, and deleting endIndex+2 chars removes the
                // frame and its ';', leaving {"act for a later read.
                while((endIndex=receivedText.indexOf("};"))>0){

                    String frame=receivedText.substring(0,endIndex+1);
                    try{
                        JSONObject requestObj = new JSONObject(frame);
                        long time = requestObj.optLong("time");
                        String uuid=requestObj.optString("client_uuid");
                        String action=requestObj.optString("action");

                        if(getClientUuid()==null) {
                            setClientUuid(uuid);
                        }else{
                            // A mismatching uuid closes the connection and returns at once,
                            // leaving any further frames in receivedText unhandled.
                            if(!uuid.equals(getClientUuid())){
                                disconnect();
                                Log.d(TAG,"not equal uuid ("+uuid+","+getClientUuid()+")");
                                return;
                            }
                        }

                        if (isRegistered()) {
                            if ("unregister".equals(action)) {
                                onUnregister();
                            } else if ("config".equals(action)) {
                                JSONObject detailObj =requestObj.optJSONObject("detail");
                                onConfig(detailObj);
                            } else if (time - getLastTime() < getTimeout()) {
                                JSONObject detailObj =requestObj.optJSONObject("detail");
                                onAction(action, detailObj);
                            }
                        } else {
                            if ("register".equals(action)) {
                                JSONObject detailObj =requestObj.optJSONObject("detail");
                                onRegister(detailObj);
                                // onRegister receives the detail object before onRegistered is
                                // signalled.
                                onRegistered();
                            } else if ("connect".equals(action)) {
                                onConnect();
                            }
                        }
                        setLastTime(time);
                    }catch(JSONException e){
                        Logger.e("parse read data error", e);
                    }
                    // The frame is removed even when parsing failed, so a malformed frame cannot
                    // make this loop repeat forever.
                    receivedText.delete(0,endIndex+2);
                }
            }else if(count<0){
                // A count of -1 means the peer closed its side.
                disconnect();
                Logger.d("read "+count);
            }
        } catch (IOException e) {
            disconnect();
            Log.e(TAG, "read socket error", e);
        }
    }

    private void writeData() {
        // Drains the whole queue each pass; a message polled while the channel is not connected is
        // discarded.
        while (!getMessageQueue().isEmpty()) {
            JSONObject js = getMessageQueue().poll();
            try {
                if (getCommandChannel() != null && getCommandChannel().isConnected()) {
                    // JSONObject.toString ends with '}', so the added ';' produces the "};"
                    // terminator that the reading side splits on.
                    String sendmsg = js.toString() + ";";
                    byte[] datas = sendmsg.getBytes("UTF-8");
                    int offset = 0;
                    int packetMax = 1024;

                    // Sent in chunks of at most 1024 bytes; for example 2500 bytes go out as 1024,
                    // 1024 and 452, and offset reaching 3072 ends the loop.
                    while (offset < datas.length) {
                        writeBuffer.clear();
                        if (offset + packetMax < datas.length) {
                            writeBuffer.put(datas, offset, packetMax);
                        } else {
                            writeBuffer.put(datas, offset, datas.length - offset);
                        }
                        writeBuffer.flip();
                        // A non-blocking write may accept only part of the chunk, so writing
                        // repeats until the buffer is empty.
                        while (writeBuffer.hasRemaining()) {
                            getCommandChannel().write(writeBuffer);
                        }
                        offset += packetMax;
                    }
                }
            } catch (Exception e) {
                disconnect();
                Logger.e("handleCmdWrite", e);
            }
        }
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Only enqueues; the bytes are sent by writeData on the next update() pass.
     */
    @Override
    protected void queueMessage(JSONObject json) {
        getMessageQueue().offer(json);
    }

    @Override
    public void onEventAdded(FileInfo event) {

    }

    @Override
    public void onEventRemoved(FileInfo event) {

    }

    /**
     * Notifies the base class first, then closes both channels; close errors are only logged.
     * Clearing the fields makes later service() calls return at once.
     */
    public void disconnect() {
        Log.d(TAG, "on disconnect");
        onDisconnect();
        try {
            if (commandChannel != null) {
                commandChannel.close();
            }
            if (binaryChannel != null) {
                binaryChannel.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "disconnect ", e);
        }
        commandChannel = null;
        binaryChannel = null;
    }
}
