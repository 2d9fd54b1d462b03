/*
 * Holds one storage location's path, label, state, type and byte sizes, and can be passed between
 * components as a Parcelable.
 */
package com.seltatro.utils.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltatro.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * store the external storage path informations
 */
public class StorageVolume implements Parcelable {
    public static final Creator<StorageVolume> CREATOR = new Creator<StorageVolume>() {

        @Override
        public StorageVolume createFromParcel(Parcel source) {
            return new StorageVolume(source);
        }

        @Override
        public StorageVolume[] newArray(int size) {
            return new StorageVolume[size];
        }

    };
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_REMOVABLE = 1;

    String pathHash;
    String description;
    String path;
    String state;
    long totalSize;
    long availableSize;

    int type;

    /**
     * Reads fields in the exact order writeToParcel writes them: four strings, the type int, then
     * total and available sizes; changing one side without the other shifts every later field.
     */
    private StorageVolume(Parcel p) {
        pathHash = p.readString();
        description = p.readString();
        path = p.readString();
        state = p.readString();

        type = p.readInt();
        totalSize = p.readLong();
        availableSize = p.readLong();
    }

    public StorageVolume() {

    }

    public StorageVolume(String path) {
        this.path = path;
    }

    /**
     * pathHash stays null until setPath runs; the path(String) constructor sets path without it.
     */
    public String getPathHash() {
        return pathHash;
    }

    public String getTitle() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    /**
     * Keeps the text from the first slash followed by a word character, as far as the pattern
     * runs, and drops what precedes it, e.g. "x:/mnt/sdcard" becomes /mnt/sdcard. pathHash is
     * computed from the argument as given, not the trimmed path.
     */
    public void setPath(String path) {
        Pattern pattern = Pattern.compile("(/(\\w+.?)+)+");
        Matcher matcher = pattern.matcher(path);
        if(matcher.find()){
            this.path = matcher.group();
        } else{
            this.path = path;
        }
        this.pathHash = Util.EncodeMD5(path);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getType() {
        return type;
    }

    public int getDeviceType() {
        return type;
    }

    /**
     * Sets the matching label for TYPE_LOCAL or TYPE_REMOVABLE, which getTitle returns; any other
     * value leaves the previous description.
     */
    public void setType(int type) {
        this.type = type;
        switch (type) {
            case TYPE_LOCAL:
                setDescription("本地");
                break;
            case TYPE_REMOVABLE:
                setDescription("移动存储");
                break;
        }
    }



    /**
     * Returns the available byte count from the last setAvailableSize or refresh.
     */
    public long getRemainSize() {
        return availableSize;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public boolean isMounted() {
        // state is filled only in listVolumes, from the volume state lookup. Otherwise it
        // stays null and this returns false.
        return "mounted".equals(this.state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pathHash);
        dest.writeString(description);
        dest.writeString(path);
        dest.writeString(state);
        dest.writeInt(type);
        dest.writeLong(totalSize);
        dest.writeLong(availableSize);
    }

    /**
     *  Calculate the available and total size.
     */
    public void refresh() {
        // Both sizes are re-read through StatFs for the current path, so the path must exist, as
        // StatFs rejects invalid paths.
        this.availableSize = StorageMonitor.getAvailableSpace(this.path);
        this.totalSize = StorageMonitor.getTotalSpace(path);
    }
}
