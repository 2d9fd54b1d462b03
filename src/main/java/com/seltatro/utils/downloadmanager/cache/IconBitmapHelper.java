/*
 * Puts icons into ImageViews from either a URL or a resource id given as a string. One LruCache of
 * bitmaps is shared by direct fetches and by a Volley ImageLoader that is built lazily. cacheIcon
 * fills the cache with a blocking HTTP GET, and setImageView either shows a cached bitmap at once
 * or hands the URL to Volley.
 */
package com.seltatro.utils.downloadmanager.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.seltatro.utils.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IconBitmapHelper {

    private final static String TAG = IconBitmapHelper.class.getSimpleName();

    private IconBitmapCache bitmapCache;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    static class IconBitmapHelperHolder{
        static IconBitmapHelper INSTANCE = new IconBitmapHelper();
    }

    public static IconBitmapHelper getInstance(){
        return IconBitmapHelperHolder.INSTANCE;
    }

    public IconBitmapHelper(){
        bitmapCache = new IconBitmapCache();
    }

    /**
     * Blocks the calling thread on the network, so it cannot run on Android's main thread. A null
     * or empty URL does nothing.
     */
    public void cacheIcon(String iconUrl) {

        if(!TextUtils.isEmpty(iconUrl)) {
            HttpURLConnection conn = null;
            InputStream in;
            try {
                URL url = new URL(iconUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setRequestProperty("Referer", iconUrl);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, and LruCache.put
                    // rejects a null value with NullPointerException, which the catch below logs.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    bitmapCache.putBitmap(iconUrl, bitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "icon cache failed with:" + e.getMessage(), e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public void setImageView(Context context, String urlOrResourceId, final ImageView imageView, final Bitmap placeHolder){

        Log.d(TAG, String.valueOf(urlOrResourceId));

        if(!TextUtils.isEmpty(urlOrResourceId)){

            // Strings matching the scheme pattern are handled as URLs; any other string must parse
            // as an integer resource id.
            if(Util.containsMatch("^((https|http|ftp|rtsp|mms)?://)", urlOrResourceId)) {
                final Bitmap bitmap = bitmapCache.getBitmap(urlOrResourceId);

                if(bitmap != null){
                    Log.d(TAG, "get cache bitmap");
                    imageView.setImageBitmap(bitmap);
                }else {
                    getImageLoader(context).get(urlOrResourceId, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            // Volley can call onResponse immediately with no bitmap before the
                            // fetch finishes, hence the null check; the bitmap arrives in a later
                            // call.
                            if (response != null && response.getBitmap() != null && imageView != null) {
                                imageView.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.d(TAG, "get icon error!");
                            imageView.setImageBitmap(placeHolder);
                        }
                    });
                }
            }else {
                try {
                    // A string that is not a number is only logged, and the view keeps its current
                    // image.
                    int resId = Integer.parseInt(urlOrResourceId);
                    imageView.setImageResource(resId);
                }catch (NumberFormatException e){
                    Log.e(TAG, "not a useful resource id");
                }
            }
        }
    }

    private ImageLoader getImageLoader(Context context){
        RequestQueue queue = getRequestQueue(context);
        if(imageLoader == null){

            // Runs only when the loader is first built, and empties the existing cache, so icons
            // stored earlier by cacheIcon are dropped.
            if(bitmapCache == null){
                bitmapCache = new IconBitmapCache();
            }else {
                bitmapCache.clearCache();
            }

            imageLoader = new ImageLoader(queue, bitmapCache);
        }

        return imageLoader;
    }

    private RequestQueue getRequestQueue(Context context){
        if(requestQueue == null){
            // The queue is made from the first Context passed in, and later Contexts are not used
            // for it.
            requestQueue =  Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

}
