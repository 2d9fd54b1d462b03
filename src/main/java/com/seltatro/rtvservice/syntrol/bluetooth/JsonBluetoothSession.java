package com.seltatro.rtvservice.syntrol.bluetooth;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolClient;
import com.seltatro.rtvservice.syntrol.file.FileInfo;
import com.seltatro.utils.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBluetoothSession extends SyntrolClient {
	private static final String TAG = JsonBluetoothSession.class
			.getSimpleName();
	private long timeWindow = Long.MAX_VALUE;
	private StringBuilder buffer;
	private final ConnectionCallback listener;
	private long lastTime;
	private volatile byte[] pendingBytes ;
	private int pendingLength;

	public JsonBluetoothSession(ConnectionCallback listener,
			SessionListener sessionListener) {
		super(sessionListener);
		this.listener = listener;
		buffer = new StringBuilder();
		init();
	}
	public void onBytesReceived(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return;
		}
		// Bytes kept from the last chunk (a character not yet whole, or a failed decode) are
		// joined in front of the new chunk before decoding again.
		pendingLength =pendingBytes==null?0:pendingBytes.length;
		byte[] all = new byte[pendingLength + bytes.length];
		// Prepend any bytes kept from the last chunk
		if (pendingLength > 0) {
			System.arraycopy(pendingBytes, 0, all, 0, pendingLength);
		}
		System.arraycopy(bytes, 0, all, pendingLength, bytes.length);
		try {
			// A character whose bytes are split between two chunks waits in pendingBytes for the
			// rest, so it is decoded whole.
			int complete = completeUtf8Length(all);
			buffer.append(new String(all, 0, complete, "UTF-8"));
			pendingBytes = Arrays.copyOfRange(all, complete, all.length);
			// Messages are JSON objects terminated by ';'
			while (true) {
				// A message ends at "};", so a '}' followed by ';' inside a JSON string value
				// would split it early.
				int index = buffer.indexOf("};");
				// Zero is rejected too: "};" at the start cannot close a non-empty object.
				if (index <= 0) {
					break;
				}
				String message = buffer.substring(0, index + 1);
				try {
					Log.d(TAG, message);
					final JSONObject object = new JSONObject(message);
					long time = object.optLong("time");
					String uuid = object.optString("client_uuid");
					String action = object.optString("action");
					// The first message fixes the client UUID; a later message with another UUID
					// disconnects and stops processing the batch.
					if (getClientId() == null) {
						setClientId(uuid);
					} else if (!uuid.equals(getClientId())) {
						disconnect();
						Log.d(TAG, "not equal uuid (" + uuid + "," + getClientId()
								+ ")");
						break;
					}
					if (isRegistered()) {
						if ("unregister".equals(action)) {
							unregister();
						} else if ("config".equals(action)) {
							applyConfig(object.optJSONObject("detail"));
						} else {
							// Actions run only when the new time exceeds the previous one by less
							// than timeWindow, e.g. with timeWindow 500, times 1000 then 1400 pass
							// and 1000 then 1600 do not; Long.MAX_VALUE lets every action pass.
							if (time - lastTime < timeWindow) {
								handleAction(action, object.optJSONObject("detail"));
							}
						}
					} else {
						if ("register".equals(action)) {
							register(object.optJSONObject("detail"));
							onRegistered();
						} else if ("connect".equals(action)) {
							connect();
						}
					}
					// Updated for every parsed message, including register and config, so they
					// also shift the window.
					lastTime = time;
				} catch (JSONException e) {
					Logger.e("parse read data error", e);
				} finally {
					// Drops the message plus its "};" terminator (index + 2) even when parsing
					// fails, so a bad message cannot block the buffer.
					buffer.delete(0, index + 2);
				}

			}

		} catch (UnsupportedEncodingException e) {
			pendingBytes = all;
		}
		

	}

	@Override
	protected void sendCommand(JSONObject msg) {
		try {
			// Appends ';' to match the "};" framing the reader expects.
			listener.onWrite((msg.toString() + ";").getBytes("UTF-8"));
		} catch (Exception e) {
			//Can not send message
			disconnect();
			Logger.e("handleCmdWrite", e);
		}
	}

	@Override
	public void prepareReceive(FileInfo file) {
		
	}

	@Override
	public void sendFile(FileInfo file) {
		
	}

	public void disconnect() {
		listener.onDisconnected();
	}

}
