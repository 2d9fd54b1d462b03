/*
 * Turns media broadcasts into StorageListener calls: a mount becomes a removable StorageVolume
 * built on the directory findWritableDir picks, while an unmount or removal passes on only the
 * path taken from the intent's URI.
 */
package com.seltatro.utils.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageReceiver extends BroadcastReceiver {
    private static final String TAG = StorageReceiver.class.getSimpleName();
    private StorageListener listener;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            StorageVolume volume = null;
            Uri uri = intent.getData();
            // If no usable directory is found, volume stays null and the listener hears nothing
            // for this mount.
            File writable = StorageMonitor.findWritableDir(new File(getPathFromUri(uri)));
            if (writable != null) {
                volume = new StorageVolume();
                volume.setType(StorageVolume.TYPE_REMOVABLE);
                volume.setPath(writable.getAbsolutePath());
                volume.setTotalSize(StorageMonitor.getTotalSpace(volume.getPath()));
                volume.setAvailableSize(StorageMonitor.getAvailableSpace(volume.getPath()));
            }
            if (listener!=null)
                if(volume!=null)
                    listener.onMounted(volume);
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
            if (listener != null) {
                listener.onUnmounted(getPathFromUri(intent.getData()));
            }
        }

    }

    public void setListener(StorageListener listener) {
        this.listener = listener;
    }

    public String getPathFromUri(Uri uri) {
        String sspString = uri.getSchemeSpecificPart();
        Pattern pattern = Pattern.compile("(/[^/]+)+");
        Matcher matcher = pattern.matcher(sspString);
        if(matcher.find()){
            return matcher.group();
        } else{
            return sspString;
        }
    }
}
