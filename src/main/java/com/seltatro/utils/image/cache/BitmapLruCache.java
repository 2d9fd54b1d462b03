package com.seltatro.utils.image.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for the image loader. Entries are measured in kilobytes, the same unit as the
 * default capacity.
 */
class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    private static final String TAG = BitmapLruCache.class.getSimpleName();

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Every entry's weight comes from getBitmapSize, so maxSize is a total in KB, not an entry
        // count.
        return getBitmapSize(key, value);
    }

    private static int defaultCacheSize() {
        // Converted to KB so it matches sizeOf. For example, a 256 MB heap gives 262144 KB, and an
        // eighth of that is 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        return maxMemory / 8;
    }
    protected BitmapLruCache(){
        this(defaultCacheSize());
    }
    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    private BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    protected int getBitmapSize(String url, Bitmap bitmap) {
        // Integer division rounds down, so a bitmap under 1 KB weighs 0 and is not counted against
        // the limit.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
    public void clear(){
        // Skips evictAll when the cache holds no entry; size() alone reads 0 when every entry
        // weighs 0.
        if (!snapshot().isEmpty()) {
            evictAll();
        }
    }
}
