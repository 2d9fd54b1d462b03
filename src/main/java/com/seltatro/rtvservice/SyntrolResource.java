/*
 * Finds resource IDs by name in the app's own package and loads or rescales bitmaps from resources
 * or assets. The typed getters all delegate to getItemId, and both bitmap loaders finish in
 * resizeBitmap.
 */
package com.seltatro.rtvservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

/**
 * provide getIdentifier, resize Bitmap methods
 */
public class SyntrolResource {

    private static final String TAG = SyntrolResource.class.getSimpleName();

    /**
     * getIdentifier returns 0 when no resource of that type and name exists.
     */
    public static int getItemId(Context context, String resType, String resName) {
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }

    public static int getLayoutResIDByName(Context context, String ResName) {
        return getItemId(context, "layout", ResName);
    }

    public static int getIdResIDByName(Context context, String ResName) {
        return getItemId(context, "id", ResName);
    }

    public static int getStringResIDByName(Context context, String ResName) {
        return getItemId(context, "string", ResName);
    }

    public static int getDrawableResIDByName(Context context, String ResName) {
        return getItemId(context, "drawable", ResName);
    }

    /**
     * Changes the view's current LayoutParams object in place; it does not call setLayoutParams or
     * requestLayout.
     */
    public static void resize(View v, int width, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = width;
        params.height = height;
    }

    public static Bitmap getBitmapFromResource(Context context, int id, int newWidth, int newHeight) {
        return resizeBitmap(BitmapFactory.decodeResource(context.getResources(), id), newWidth, newHeight);
    }

    /**
     * -1 keeps the decoded size on that side; e.g. a 200x100 image with newWidth -1 and newHeight
     * 50 becomes 200x50. With both -1 the decoded bitmap comes back unscaled. On failure the error
     * is logged and b is returned as it stands: null if decoding failed, unscaled if only scaling
     * failed.
     */
    public static Bitmap getBitmapFromAssets(Context context, String path, int newWidth, int newHeight) {
        AssetManager assets = context.getAssets();
        InputStream is;
        Bitmap b = null;
        try {
            is = assets.open(path);
            b = BitmapFactory.decodeStream(is);
            is.close();

            if (newWidth != -1 || newHeight != -1) {
                if (newWidth == -1) {
                    newWidth = b.getWidth();
                }
                if (newHeight == -1) {
                    newHeight = b.getHeight();
                }
                b = resizeBitmap(b, newWidth, newHeight);
            }
        } catch (Exception e) {
            Log.e(TAG, "load bitmap from assets failed", e);
        }
        return b;
    }

    /**
     * Scales to the exact size without keeping the aspect ratio; filter false selects
     * nearest-neighbour sampling.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }
}
