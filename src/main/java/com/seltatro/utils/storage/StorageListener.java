package com.seltatro.utils.storage;

/**
 * Receives storage changes from StorageReceiver. onVolumeMounted is only called with a non-null
 * volume.
 */
public interface StorageListener{
    void onVolumeMounted(StorageVolume volume);
    void onVolumePathRemoved(String path);
}
