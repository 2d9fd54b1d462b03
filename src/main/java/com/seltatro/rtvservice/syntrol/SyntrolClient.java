package com.seltatro.rtvservice.syntrol;

import android.util.Log;

import com.seltatro.rtvservice.syntrol.file.FileInfo;
import com.seltatro.rtvservice.syntrol.file.TransferCallback;
import com.seltatro.rtvservice.ui.overlay.model.PointerData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One phone speaking the JSON protocol, over a socket or Bluetooth. Frames from the phone carry
 * client_uuid, time, action and detail; "connect" and "register" come first, then "config" and the
 * actions, each of which reaches the SyntrolService method made for it. Frames to the phone carry
 * action, time and detail.
 */
public abstract class SyntrolClient implements TransferCallback {

    private static final String TAG = SyntrolClient.class.getSimpleName();

    /**
     * The agent that owns the client's link: it may refuse a registration and hears of a link lost.
     */
    public interface SessionListener {
        boolean acceptConnection(SyntrolClient client);

        void onConnectionLost(SyntrolClient client);
    }

    private final SessionListener sessionListener;
    private String clientId;
    private String name;
    private String avatar;
    private JSONObject profile;
    /**
     * True only between an accepted registration and unregister.
     */
    private boolean registered;

    protected SyntrolClient(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    protected void init() {
        // Clears the identity for a new link; the name, avatar and profile are kept.
        clientId = null;
        registered = false;
    }

    public String getClientId() {
        return clientId;
    }

    protected void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Same value as getClientId.
     */
    public String getUuid() {
        return clientId;
    }

    public JSONObject getProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Reads the phone's detail: {"name", "avatar", "profile": {"info": {"username"}, "avatar"}};
     * a field left out keeps its value.
     */
    protected void register(JSONObject detail) {
        if (detail != null) {
            name = detail.optString("name", name);
            avatar = detail.optString("avatar", avatar);
            if (detail.has("profile")) {
                // A profile that is present but is not an object becomes null.
                profile = detail.optJSONObject("profile");
            }
        }
    }

    /**
     * Lists the client with the service unless the agent or the service refuses it (a uuid already
     * connected); the phone gets the result, and a sync when it is in.
     */
    protected void onRegistered() {
        SyntrolService service = SyntrolService.getInstance();
        // Evaluation stops at the first refusal: the service is asked only after the agent
        // accepts, so a refused client is never listed.
        registered = service != null && sessionListener.acceptConnection(this)
                && service.registerClient(this);
        JSONObject detail = new JSONObject();
        try {
            detail.put("result", registered);
            if (service != null) {
                // Without a service, the reply carries only result false.
                detail.put("uuid", service.getUUID());
            }
        } catch (JSONException e) {
            Log.e(TAG, "register reply", e);
        }
        send("register", detail);
        if (registered) {
            // The sync goes out after the register reply, so the phone has the result first.
            sync();
        }
    }

    protected void unregister() {
        // Repeated calls unregister with the service only once.
        if (registered) {
            registered = false;
            SyntrolService service = SyntrolService.getInstance();
            if (service != null) {
                service.unregisterClient(this);
            }
        }
    }

    /**
     * Answers "connect" with the service's uuid, before the phone registers.
     */
    protected void connect() {
        JSONObject detail = new JSONObject();
        try {
            SyntrolService service = SyntrolService.getInstance();
            // JSONObject.put with a null value removes the key, so without a service the reply has
            // no uuid.
            detail.put("uuid", service != null ? service.getUUID() : null);
        } catch (JSONException e) {
            Log.e(TAG, "connect reply", e);
        }
        send("connect", detail);
    }

    /**
     * "config" carries the same fields as "register": the phone's name, avatar and profile change.
     */
    protected void applyConfig(JSONObject config) {
        register(config);
        SyntrolService service = SyntrolService.getInstance();
        if (service != null) {
            // Every client is synced again, so the others see the new name or avatar.
            service.syncToAll();
        }
    }

    protected void handleAction(String action, JSONObject detail) {
        SyntrolService service = SyntrolService.getInstance();
        // Without a service or an action name, the frame is dropped silently.
        if (service == null || action == null) {
            return;
        }
        if (detail == null) {
            // A missing detail is read as empty, so every opt call returns its default.
            detail = new JSONObject();
        }
        Log.d(TAG, "action " + action + " from " + clientId);
        if ("join".equals(action)) {
            // A join the service does not take at once is queued.
            if (!service.onJoin(this)) {
                service.pendingForJoin(this);
            }
        } else if ("leave".equals(action)) {
            service.onLeave(this);
        } else if ("key".equals(action)) {
            service.onKey(this, detail.optString("tn"), detail.optString("name"));
        } else if ("touch".equals(action)) {
            PointerData pointer = new PointerData();
            pointer.pointerX = detail.optInt("x");
            pointer.pointerY = detail.optInt("y");
            pointer.state = detail.optInt("state");
            service.onTouchEvent("com.seltatro.tv.screen.touch", pointer);
        } else if ("screenshot".equals(action)) {
            service.onScreenshot(this);
        } else if ("auth".equals(action)) {
            service.onAuth(this, detail.optInt("code"), detail.optString("message"));
        } else if ("purchase".equals(action)) {
            service.onPurchase(this, detail.optString("tn"), detail.optString("name"));
        } else if ("close".equals(action)) {
            // Without a game field, the current game is closed.
            service.onClose(this, detail.optString("game", service.getCurrentGame()));
        } else if ("sync".equals(action)) {
            sync();
        } else if ("file".equals(action)) {
            prepareReceive(FileInfo.fromPath(detail.optString("folder"), detail.optString("name"),
                    detail.optLong("size"), detail.optString("tag")));
        }
    }

    protected abstract void sendCommand(JSONObject data);

    protected void send(String action, JSONObject detail) {
        JSONObject data = new JSONObject();
        try {
            data.put("action", action);
            // The sender's clock, in milliseconds.
            data.put("time", System.currentTimeMillis());
            // The detail is always an object and is never left out.
            data.put("detail", detail != null ? detail : new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "build command", e);
        }
        sendCommand(data);
    }

    private void send(String action, String key, Object value) {
        JSONObject detail = new JSONObject();
        try {
            detail.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "build command", e);
        }
        send(action, detail);
    }

    /**
     * Unregisters and tells the agent the link is gone.
     */
    protected void release() {
        unregister();
        // Unregisters first, so the service no longer lists the client when the agent hears of the
        // loss.
        sessionListener.onConnectionLost(this);
    }

    public void sync() {
        SyntrolService service = SyntrolService.getInstance();
        if (service != null) {
            send("sync", service.getSyncData());
        }
    }

    public void requireData(String[] keys) {
        // keys must not be null.
        send("require", "keys", new JSONArray(Arrays.asList(keys)));
    }

    public void updateData(String key) {
        send("update", "key", key);
    }

    public void onSlotOn(int index) {
        send("sloton", "index", index);
    }

    public void onAuth(int uid) {
        send("auth", "uid", uid);
    }

    public void purchase(String sn, String vi, String code) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("sn", sn);
            detail.put("vi", vi);
            detail.put("code", code);
        } catch (JSONException e) {
            Log.e(TAG, "build purchase", e);
        }
        send("purchase", detail);
    }

    public void leaveGame() {
        send("leave", null);
    }

    /**
     * Announces a file to the phone and sends it; the connection answers first when its link
     * cannot carry one.
     */
    @Override
    public int startTransfer(String folder, String path, long size, String tag) {
        FileInfo info = FileInfo.fromPath(folder, path, size, tag);
        // The announcement goes out before the bytes, so the phone knows the name and size first.
        send("file", fileJson(info));
        sendFile(info);
        // Always reports idle here; the outcome reaches the phone as a file frame with a code.
        return STATUS_IDLE;
    }

    @Override
    public void notifyStatus(int code, FileInfo fileInfo) {
        JSONObject detail = fileJson(fileInfo);
        try {
            detail.put("code", code);
        } catch (JSONException e) {
            Log.e(TAG, "build file status", e);
        }
        send("file", detail);
    }

    public abstract void sendFile(FileInfo fileInfo);

    protected void onFileEnd(FileInfo fileInfo) {
        // SEND_DONE is sent as the code of the file frame.
        notifyStatus(SEND_DONE, fileInfo);
    }

    /**
     * The length of the bytes less a UTF-8 character that their last bytes only begin (its other
     * bytes come with the next chunk).
     */
    protected static int completeUtf8Length(byte[] bytes) {
        // Looks at no more than the last three bytes, since a cut character leaves at most three
        // of its four bytes. An empty array gives 0.
        for (int i = bytes.length - 1; i >= 0 && i >= bytes.length - 3; i--) {
            int b = bytes[i] & 0xFF;
            // A byte below 0x80 is a whole character, so nothing is cut.
            if (b < 0x80) {
                break;
            }
            // A lead byte; continuation bytes (0x80 to 0xBF) are passed over. Example: a chunk
            // ending E4 B8 (a three-byte lead plus one byte) gives the length minus 2, while one
            // ending E4 B8 AD is whole.
            if (b >= 0xC0) {
                // A lead byte of 0xF0 or more starts four bytes, 0xE0 or more three, and 0xC0 or
                // more two.
                int size = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2;
                return bytes.length - i < size ? i : bytes.length;
            }
        }
        return bytes.length;
    }

    private static JSONObject fileJson(FileInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("folder", info.getFolder());
            json.put("name", info.getFileName());
            json.put("size", info.getFileSize());
            json.put("tag", info.getTag());
        } catch (JSONException e) {
            Log.e(TAG, "build file info", e);
        }
        return json;
    }
}
