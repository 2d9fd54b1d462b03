/*
 * Sends device details, log entries and game-play records to a remote HTTP API. login registers a
 * LogWorker so Logger calls reach error, event and crash, which put LogEntry objects on a shared
 * concurrent queue; flush drains that queue into one Base64-encoded JSON array and posts it. Every
 * request goes through post, which builds the form body on the caller's thread and hands the HTTP
 * call to a single background thread, so calls are sent one at a time in the order they were made.
 * The session returned by login is added to later bodies; requests built before that reply carry
 * none.
 */
package com.seltatro.rtvservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.net.IpAddressUtils;
import com.seltatro.utils.Callback;
import com.seltatro.utils.logger.LogWorker;
import com.seltatro.utils.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuulaiTVApi {
    private static final String TAG = RuulaiTVApi.class.getSimpleName();
    /**
     * One worker thread runs every HTTP call, so calls never overlap and are sent in the order
     * post() was called.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by the login callback on the executor thread and read by post() on the caller's thread;
     * it stays null until a login reply with a result of "done" arrives.
     */
    private static String session;
    /**
     * Entries pile up here until flush() sends them; loggers on any thread offer while flush polls.
     */
    private static Queue<LogEntry> pending = new ConcurrentLinkedQueue<>();

    /**
     * Registers the log worker before any step that can throw, then gathers OS, package and build
     * facts into a nested "detail" JSON object. Any exception while building the request is logged
     * and no login is sent.
     */
    public static void login(Context context, String connection) {
        Logger.register(new RuulaiLogWorker());

        try {
            JSONObject version = new JSONObject();
            version.put("release", Build.VERSION.RELEASE);
            version.put("codename", Build.VERSION.CODENAME);
            version.put("sdk", Build.VERSION.SDK_INT);

            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            JSONObject ruulaitv = new JSONObject();
            ruulaitv.put("version", pInfo.versionName);
            ruulaitv.put("versioncode", pInfo.versionCode);
            ruulaitv.put("package", pInfo.packageName);
            ruulaitv.put("firstinstall", formatDate(pInfo.firstInstallTime));
            ruulaitv.put("lastupdate", formatDate(pInfo.lastUpdateTime));
            ruulaitv.put("installlocation", pInfo.installLocation);

            JSONObject build = new JSONObject();
            build.put("device", Build.DEVICE);
            build.put("brand", Build.BRAND);
            build.put("host", Build.HOST);
            build.put("manufacturer", Build.MANUFACTURER);
            build.put("model", Build.MODEL);
            build.put("product", Build.PRODUCT);
            build.put("user", Build.USER);
            build.put("fingerprint", Build.FINGERPRINT);
            build.put("serial", Build.SERIAL);
            build.put("version", version);

            JSONObject detail = new JSONObject();
            detail.put("build", build);
            detail.put("name", IpAddressUtils.getDeviceName(context));
            detail.put("ruulaitv", ruulaitv);

            // The context must be the SyntrolService itself; any other context makes this cast
            // throw, and the catch below ends the login.
            SyntrolService svc = (SyntrolService) context;
            String uuid = svc.getUUID();
            Map<String, String> params = new HashMap<>();
            // local_uuid is sent only when the service has one; detail goes as a JSON string that
            // post() URL-encodes.
            if (uuid != null) {
                params.put("local_uuid", uuid);
            }
            params.put("detail", detail.toString());
            params.put("connection", connection);

            post("login", params, new Callback<JSONObject>() {
                @Override
                public void done(JSONObject result, Exception exception) {
                    // Runs on the executor thread; result is null when the API reported an error
                    // or a result other than "done". An "update" object in the reply passes its
                    // message and url to the running service.
                    if (result != null) {
                        session = result.optString("session");
                        if (result.has("update")) {
                            JSONObject update = result.optJSONObject("update");
                            String message = update.optString("message");
                            String url = update.optString("url");
                            SyntrolService.getInstance().update(message, url);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * These methods only queue; entries wait until flush runs, which crash(), GameSession.finish()
     * or the log worker's flush triggers.
     */
    public static void error(String event, Throwable t) {
        LogEntry entry = new LogEntry("error", event, t.getLocalizedMessage());
        pending.offer(entry);
    }

    public static void error(String event, String message) {
        LogEntry entry = new LogEntry("error", event, message);
        pending.offer(entry);
    }

    /**
     * Only the localized message is reported, not the stack trace.
     */
    public static void crash(Throwable t) {
        crash(t.getLocalizedMessage());
    }

    /**
     * Unlike error and event, a crash flushes at once; the HTTP call still runs later on the
     * executor thread, so returning here does not mean it was sent.
     */
    public static void crash(String message) {
        LogEntry entry = new LogEntry("crash", "uncaught", message);
        pending.offer(entry);
        flush();
    }

    public static void event(String event, String message) {
        LogEntry entry = new LogEntry("event", event, message);
        pending.offer(entry);
    }

    /**
     * Drains with poll, so an entry offered while this loop runs either joins this batch or stays
     * for the next one. With an empty queue, "[]" is still encoded and posted.
     */
    public static void flush() {
        try {
            JSONArray array = new JSONArray();
            LogEntry entry;
            while ((entry = pending.poll()) != null) {
                JSONObject json = new JSONObject();
                json.put("category", entry.category);
                json.put("event", entry.event);
                json.put("info", entry.info);
                array.put(json);
            }

            // Base64.DEFAULT inserts line breaks and may emit + and /; post() URL-encodes the value.
            String encoded = new String(Base64.encode(array.toString().getBytes("UTF-8"), Base64.DEFAULT));
            Map<String, String> params = new HashMap<>();
            params.put("details", encoded);

            // The reply only produces a log line; the drained entries are not put back.
            post("log", params, new Callback<JSONObject>() {
                @Override
                public void done(JSONObject result, Exception exception) {
                    if (exception != null) {
                        Logger.e("flush logs", exception);
                    } else {
                        Logger.d("flush done");
                    }
                }
            });
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Builds a form body with URL-encoded values; each pair ends with &, and session comes last
     * when set.
     */
    private static void post(final String path, final Map<String, String> params, final Callback<JSONObject> callback) {
        // Example: params {a="x y"} with session "s" give "a=x%20y&session=s"; without a session
        // the body ends in "&". Keys are not encoded, and pairs follow HashMap order.
        final StringBuffer buffer = new StringBuffer();
        for(Map.Entry<String, String> entry: params.entrySet()) {
            buffer.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
        }
        if (session != null) {
            buffer.append("session=").append(session);
        }
        final String body = buffer.toString();

        // The body and callback are captured now; everything below runs later on the single
        // executor thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // path is appended straight to the base API string, e.g. "login" or "log".
                    URL url = new URL(SyntrolConstant.getRuulaitvApi() + path);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    // 5 seconds to connect, 2 seconds to read.
                    httpURLConnection.setConnectTimeout(5 * 1000);
                    httpURLConnection.setReadTimeout(2 * 1000);
                    httpURLConnection.setDoOutput(true);

                    //获取输出流
                    OutputStream os = httpURLConnection.getOutputStream();
                    if (os != null) {
                        os.write(body.getBytes());
                        // Reading the response completes the request; for HTTP error statuses
                        // getInputStream throws, so only the catch below runs and the callback is
                        // not called.
                        String data = readStream(httpURLConnection.getInputStream());
                        JSONObject response = new JSONObject(data);
                        // An "error" key wins over "result"; a reply with neither key never calls
                        // the callback.
                        if (response.has("error")) {
                            callback.done(null, new RuntimeException("ruulaitv api call " + SyntrolConstant.getRuulaitvApi() + path + " error: " + response.get("error")));
                        } else if (response.has("result")) {
                            String result = response.optString("result");
                            // Only a result of exactly "done" counts as success, and the whole
                            // response object is passed on so login can read "session" and
                            // "update".
                            if ("done".equals(result)) {
                                callback.done(response, null);
                            } else {
                                callback.done(null, new RuntimeException("ruulaitv result fail: " + result));
                            }
                        }
                    } else {
                        Logger.e("httpURLConnection outputstream is null", TAG);
                    }
                } catch (Exception ex) {
                    // Network, JSON and callback exceptions all end here and are only logged.
                    Logger.e(ex);
                }
            }
        });
    }

    private static String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        // Uses the device's default time zone; Locale.US fixes English day and month abbreviations
        // whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd/MMM/yyyy HH:mm:ss z", Locale.US);
        return formatter.format(date);
    }

    // 得到网页的字节信息
    private static String readStream(InputStream inputStream) throws Exception {
        // Collects the body in 1 KB chunks and decodes it as UTF-8 only at the end, so multi-byte
        // characters split across chunks stay intact. Closes the input stream itself.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        byte[] data = bout.toByteArray();
        bout.close();
        inputStream.close();

        return new String(data, "UTF-8");
    }

    /**
     * The static methods above create it with category "error", "crash" or "event"; flush copies
     * the three fields into JSON.
     */
    public static class LogEntry {
        String category;
        String event;
        String info;

        LogEntry(String category, String event, String info) {
            this.category = category;
            this.event = event;
            this.info = info;
        }
    }

    /**
     * Builds one JSON record holding gameId, start, end and a sessions array. Because the same
     * JSONArray instance is put into game, entries appended to sessions later still appear in
     * game. entriesByUser points each user at their newest entry so leave, auth and purchase can
     * update it.
     */
    public static class GameSession {
        private JSONObject game;
        private JSONArray sessions;
        private Map<String, JSONObject> entriesByUser;

        public GameSession(String gameId) throws Exception {
            game = new JSONObject();
            game.put("gameId", gameId);
            game.put("start", System.currentTimeMillis());
            sessions = new JSONArray();
            game.put("sessions", sessions);
            entriesByUser = new HashMap<>();
        }

        /**
         * Entering again appends a new entry and moves the map to it, so later calls for that user
         * touch only the newest entry.
         */
        public void enter(String user) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("user", user);
                entry.put("enter", System.currentTimeMillis());
                sessions.put(entry);
                entriesByUser.put(user, entry);
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }

        /**
         * Stamps the leave time on the user's newest entry; a second leave overwrites the first.
         */
        public void leave(String user) {
            try {
                JSONObject entry = entriesByUser.get(user);
                entry.put("leave", System.currentTimeMillis());
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }

        /**
         * Each call appends a timestamp, creating the "auth" array on first use; a user with no
         * entry is ignored.
         */
        public void auth(String user) {
            try {
                JSONObject entry = entriesByUser.get(user);
                if (entry != null) {
                    JSONArray auths = entry.optJSONArray("auth");
                    if (auths == null) {
                        auths = new JSONArray();
                        entry.put("auth", auths);
                    }
                    auths.put(System.currentTimeMillis());
                }
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }

        /**
         * Product names pile up in call order, duplicates kept.
         */
        public void purchase(String user, String product) {
            try {
                JSONObject entry = entriesByUser.get(user);
                JSONArray purchases = entry.optJSONArray("purchases");
                if (purchases == null) {
                    purchases = new JSONArray();
                    entry.put("purchases", purchases);
                }
                purchases.put(product);
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }

        /**
         * Adds the end time, then queues the whole game JSON as a "game_play" event and flushes,
         * so it is posted together with any other pending entries. The event is queued even if
         * setting "end" failed.
         */
        public void finish() {
            try {
                game.put("end", System.currentTimeMillis());
            } catch (Exception ex) {
                Logger.e(ex);
            }

            event("game_play", game.toString());
            flush();
        }
    }

    /**
     * Bridges Logger to this class: e queues an error, v queues an event, crash queues and
     * flushes, flush sends the queue.
     */
    static class RuulaiLogWorker extends LogWorker {

        @Override
        public String name() {
            return getClass().getSimpleName();
        }

        @Override
        public void e(String category, Throwable t) {
            RuulaiTVApi.error(category, t);
        }

        @Override
        public void v(String category, String message) {
            RuulaiTVApi.event(category, message);
        }

        @Override
        public void crash(Throwable t) {
            RuulaiTVApi.crash(t);
        }

        @Override
        public void crash(String message) {
            RuulaiTVApi.crash(message);
        }

        @Override
        public void flush() {
            RuulaiTVApi.flush();
        }
    }
}
