/*
 * Holds the app-wide state shared by the center screens and tells listeners when it changes.
 * request() sends a Volley request and fills the video list, and onReset() and onUpdate() parse
 * JSON strings passed in by the caller into device settings and disk infos.
 * loadScreenShotFromAssets() lists the screenshot file names from the app's assets. Response
 * listeners are matched by tag, while update listeners hear every reset and update. The fragments
 * reach the single instance through getInstance() and read the live collections it returns.
 */
package com.seltatro.ruulaitv.center;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presenter {
    private static final String TAG = Presenter.class.getSimpleName();
    /**
     * Asset folder that is listed here; ScreenShotFragment opens each listed name inside this same
     * folder.
     */
    public final static String PATH_SCREENTSHOT_IN_ASSETS = "screenshot";
    /**
     * Default address of the video list; getRequest uses it only when the system property
     * "seltatro.video.list" is unset.
     */
    private static final String URL_VIDEO_LIST = "http://roms.example/tv/tv_config.json";

    private List<VideoInfo> videoList;
    /**
     * Keyed by each disk's "id". The LinkedHashMap keeps the order the disks appear in the JSON,
     * so SettingFragment lists them in that order. A repeated id replaces the earlier value and
     * keeps its original position.
     */
    private Map<String, DiskInfo> diskInfos;
    private List<OnUpdateListener> updateListeners;
    /**
     * Each entry pairs a callback with a tag, and only entries whose tag equals the request's tag
     * are called back.
     */
    private List<SimpleResponseListener> responseListeners;
    private List<String> screenshotList;
    /**
     * Created on the first call to request(), and reused for later requests and for cancelRequest.
     */
    private RequestQueue mRequestQueue;
    /**
     * The only tag getRequest builds a request for.
     */
    public static final String TAG_UPDATE_VIDEO = "TAG_UPDATE_VIDEO";

    /**
     * These four fields are set only by onReset. Until it parses valid JSON they stay null and
     * false.
     */
    private String deviceName;
    private String ipAddress;
    private String netId;
    private boolean isDebug;

    public Presenter() {
        // The synchronized wrappers serialize single calls such as add, clear and put made from
        // different threads.
        videoList = Collections.synchronizedList(new ArrayList<VideoInfo>());
        diskInfos = Collections.synchronizedMap(new LinkedHashMap<String, DiskInfo>());
        screenshotList = Collections.synchronizedList(new ArrayList<String>());
        updateListeners = Collections.synchronizedList(new ArrayList<OnUpdateListener>());
        responseListeners = Collections.synchronizedList(new ArrayList<SimpleResponseListener>());
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNetId() {
        return netId;
    }

    /**
     * The holder class is initialized on the first getInstance() call, so INSTANCE is created
     * then, once, under the JVM's class-init lock.
     */
    static final class PresenterHolder {
        static Presenter INSTANCE = new Presenter();
    }

    public static Presenter getInstance() {
        return PresenterHolder.INSTANCE;
    }

    /**
     * Returns the field itself, which getRequest clears and refills in place.
     */
    public List<VideoInfo> getVideoList() {
        return videoList;
    }

    public Map<String, DiskInfo> getDiskInfos() {
        return diskInfos;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * A SimpleResponseListener passed in is retagged and stored as it is, and any other listener
     * is wrapped. Adding the same listener twice gives two entries and two callbacks per response.
     */
    public void addOnResponseListener(String tag, OnResponeListener listener) {
        if (listener instanceof SimpleResponseListener) {
            SimpleResponseListener simpleResponseListener = (SimpleResponseListener) listener;
            simpleResponseListener.setTag(tag);
            responseListeners.add(simpleResponseListener);
        } else {
            responseListeners.add(new SimpleResponseListener(tag, listener));
        }
    }

    /**
     * Matching goes through SimpleResponseListener.equals, which compares the wrapped listener by
     * identity. Passing the original listener therefore finds its wrapper, and only the first
     * match is removed.
     */
    public void removeOnResponseListener(OnResponeListener listener) {
        Iterator<SimpleResponseListener> iterator = responseListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(listener)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * The context is used only to create the queue the first time. An unknown tag makes getRequest
     * return null, and nothing is queued.
     */
    public void request(Context context, String tag) {
        if (null == mRequestQueue) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        Request request = getRequest(tag);

        if (request != null) {
            // Tagged with the caller's tag, so cancelRequest with the same tag cancels it.
            request.setTag(tag);
            mRequestQueue.add(request);
        }
    }

    private Request getRequest(final String tag) {
        Request request = null;

        if (TAG_UPDATE_VIDEO.equals(tag)) {
            String url = System.getProperty("seltatro.video.list", URL_VIDEO_LIST);

            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    // The list is emptied before parsing. If the response is not a JSON object, it
                    // stays empty, and the listeners still get onResponse.
                    videoList.clear();
                    try {
                        JSONObject main = new JSONObject(response);
                        JSONArray videoArray = main.optJSONArray("videos");

                        if (videoArray != null) {
                            for (int i = 0; i < videoArray.length(); i++) {
                                // Entries that are not objects are skipped, and missing fields
                                // become empty strings through optString.
                                JSONObject video = videoArray.optJSONObject(i);

                                if (video != null) {
                                    String title = video.optString("title");
                                    String coverUrl = video.optString("splash");
                                    String videoUrl = video.optString("url");

                                    videoList.add(new VideoInfo(title, coverUrl, videoUrl));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "invalid json info", e);
                    }
                    // Only listeners whose tag equals the request's tag are called, for example
                    // those added with TAG_UPDATE_VIDEO.
                    for (SimpleResponseListener responseListener : responseListeners) {
                        if (responseListener.getTag().equals(tag)) {
                            responseListener.onResponse();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // On a network or HTTP error, videoList keeps its previous contents and
                    // matching listeners get onError.
                    for (SimpleResponseListener simpleResponeListener : responseListeners) {
                        if (simpleResponeListener.getTag().equals(tag)) {
                            simpleResponeListener.onError();
                        }
                    }
                }
            });

        }

        return request;
    }

    /**
     * Cancels every queued request that carries this tag, and does nothing before the first
     * request().
     */
    public void cancelRequest(String tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * On invalid JSON all fields keep their values and no listener is notified. Missing
     * "devicename" or "netid" become empty strings.
     */
    public void onReset(String content) {
        try {
            JSONObject settingJSON = new JSONObject(content);

            deviceName = settingJSON.optString("devicename");

            try {
                // Joins the host and the port, so host "tv-box" with cport 5000 gives
                // "tv-box:5000". If either is missing, ipAddress keeps its previous value.
                ipAddress = String.format("%s:%d", settingJSON.getString("host"), settingJSON.getInt("cport"));
            } catch (JSONException e) {
                Log.w(TAG, "host is not ready");
            }

            netId = settingJSON.optString("netid");

            try {
                // A missing or non-boolean "debug" leaves isDebug unchanged, which is false until
                // set once.
                isDebug = settingJSON.getBoolean("debug");
            } catch (JSONException e) {
                Log.w(TAG, "debug filed is missing");
            }


        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        // Reached only after the outer parse succeeded.
        for (OnUpdateListener listener : updateListeners) {
            listener.onReset();
        }
    }

    public void onUpdate(String content) {
        // Cleared first, so invalid JSON leaves no disks, yet the listeners are still notified
        // below. A non-object element makes getJSONObject throw, which ends the loop and keeps the
        // disks added before it.
        diskInfos.clear();
        try {
            JSONObject json = new JSONObject(content);
            JSONArray disks = json.optJSONArray("disks");

            if(disks != null){
                for(int i = 0; i <disks.length(); i++){
                    DiskInfo diskInfo = new DiskInfo();
                    JSONObject diskInfoJson = disks.getJSONObject(i);
                    // A missing id becomes "", so two such disks share one key and the later one
                    // wins.
                    String id = diskInfoJson.optString("id");
                    diskInfo.setTitle(diskInfoJson.optString("title"));
                    // Missing or non-numeric sizes become 0 through optLong.
                    diskInfo.setAvaliableSize(diskInfoJson.optLong("remain"));
                    diskInfo.setTotalSize(diskInfoJson.optLong("total"));
                    diskInfos.put(id,diskInfo);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG,"uodate disk info failed", e);
        }
        for (OnUpdateListener listener : updateListeners) {
            listener.onUpdate();
        }
    }

    /**
     * Cleared and refilled in place, so anyone holding the reference from getScreenshotList sees
     * the new names. On IOException the list stays empty.
     */
    public void loadScreenShotFromAssets(Context context) {

        screenshotList.clear();

        try {
            String[] images = context.getAssets().list(PATH_SCREENTSHOT_IN_ASSETS);
            if(images != null){
                for(String image: images){
                    screenshotList.add(image);
                }
            }
        } catch (IOException e) {
            Log.e(TAG,"open screenshot assets failed",e);
        }
    }

    public List<String> getScreenshotList() {
        return screenshotList;
    }

    public interface OnResponeListener {
        void onError();

        void onResponse();
    }

    /**
     * Inner class that wraps a listener with the tag it answers to and forwards both callbacks to
     * it.
     */
    final class SimpleResponseListener implements OnResponeListener {

        private OnResponeListener listener;
        private String mTag;

        public SimpleResponseListener(String tag, OnResponeListener listener) {
            mTag = tag;
            this.listener = listener;
        }

        public String getTag() {
            return mTag;
        }

        public void setTag(String tag) {
            mTag = tag;
        }

        @Override
        public void onResponse() {
            listener.onResponse();
        }

        @Override
        public void onError() {
            listener.onError();
        }

        // Equal to the wrapped listener, so the wrapper can be found by the original listener.
        @Override
        public boolean equals(Object o) {
            return listener == o;
        }
    }
}
