package com.seltatro.utils.storage;

/**
 * Receives storage changes from StorageReceiver. onMounted is only called with a non-null
 * volume.
 */
public interface StorageListener{
    void onMounted(StorageVolume volume);
    void onUnmounted(String path);
}
