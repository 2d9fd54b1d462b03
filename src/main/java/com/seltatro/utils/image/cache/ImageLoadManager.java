/*
 * Loads images into ImageViews through one process-wide instance, checking an in-memory LRU bitmap
 * cache before asking Volley. displayImage sends URL-like strings to the cache and then to a
 * lazily built ImageLoader that shares the same cache, and treats other strings as resource ids.
 * cacheBitmap fills the cache ahead of time with a blocking HTTP GET. The request queue and loader
 * are created on the first network load and kept for the life of the instance.
 */
package com.seltatro.utils.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.seltatro.utils.Util;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadManager {
    private static final String TAG = ImageLoadManager.class.getSimpleName();
    private RequestQueue requestQueue;
    private BitmapLruCache bitmapCache = new BitmapLruCache();
    private ImageLoader imageLoader;
    /**
     * Holder idiom: the instance is created when ImageLoadManagerHolder is first touched, and
     * class initialization makes that happen once.
     */
    public static ImageLoadManager getInstance() {
        return ImageLoadManagerHolder.instance;
    }

    /**
     * Blocking fetch: on the main thread Android rejects the network call, and like any other
     * failure it is only logged. Only a 200 response is decoded, and a null from decodeStream
     * makes the LruCache put throw, which the catch also logs.
     */
    public void cacheBitmap(final String url) {
        if (!TextUtils.isEmpty(url)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setRequestProperty("Referer", url);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.connect();
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    bitmapCache.putBitmap(url, bitmap);
                }
            } catch (Exception ex) {
                Log.e(TAG,"icon cache failed with:"+ex.getMessage(),ex);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    public void displayImage(Context context,String imageUrl,final ImageView imageView,final Bitmap placeholder){
        Log.d(TAG, String.valueOf(imageUrl));
        if (!TextUtils.isEmpty(imageUrl)) {
            Bitmap bitmap;
            if (Util.containsMatch("^((https|http|ftp|rtsp|mms)?://)",imageUrl)) {
                bitmap  = bitmapCache.getBitmap(imageUrl);
                if (bitmap != null) {
                    Log.d(TAG, "get cache bitmap");
                    imageView.setImageBitmap(bitmap);
                } else {
                    // Volley may call onResponse at once with no bitmap while the request is
                    // pending, so a null bitmap is ignored rather than clearing the view.
                    getImageLoader(context).get(imageUrl,new ImageLoader.ImageListener(){
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if(response!=null&&response.getBitmap()!=null){
                                if (imageView != null)
                                    imageView.setImageBitmap(response.getBitmap());
                            }
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "get icon error!");
                            imageView.setImageBitmap(placeholder);
                        }
                    });
                }
            } else {
                // Strings without the URL prefix must be decimal resource ids, e.g. "123" calls
                // setImageResource(123); any other text is logged and the view keeps its current
                // image.
                try {
                    imageView.setImageResource(Integer.parseInt(imageUrl));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "not a useful resource id");
                }
            }

        }
    }
    private ImageLoader getImageLoader(Context context) {
        getRequestQueue(context);
        // First creation clears the cache, so bitmaps stored earlier by cacheBitmap are dropped;
        // after that Volley reads and writes its decoded bitmaps in the same bitmapCache.
        if(imageLoader == null){
            if (bitmapCache == null) {
                bitmapCache = new BitmapLruCache();
            } else {
                bitmapCache.clear();
            }

            imageLoader = new ImageLoader(requestQueue, bitmapCache);
        }
        return imageLoader;
    }
    private RequestQueue getRequestQueue(Context context){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
    static class ImageLoadManagerHolder{
        static ImageLoadManager instance = new ImageLoadManager();
    }
}
