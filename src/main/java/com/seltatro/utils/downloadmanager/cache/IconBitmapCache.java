/*
 * Memory cache of decoded bitmaps keyed by URL, which Volley's ImageLoader reads and writes
 * through getBitmap and putBitmap. Sizes are counted in kilobytes, and the limit is an eighth of
 * the maximum heap the runtime allows.
 */
package com.seltatro.utils.downloadmanager.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

class IconBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private final static String TAG = IconBitmapCache.class.getSimpleName();

    private static int defaultCacheSize(){
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        return cacheSize;
    }

    protected IconBitmapCache() {
        this(defaultCacheSize());
    }

    private IconBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {

        // Gives each entry's weight in KB to match the KB limit; a 100x100 ARGB_8888 bitmap has
        // 400 row bytes, so 400*100/1024 = 39.
        return  value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public void clearCache(){
        if(this.size() > 0){
            evictAll();
        }
    }

}
