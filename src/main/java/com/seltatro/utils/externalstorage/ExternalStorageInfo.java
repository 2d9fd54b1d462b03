/*
 * Holds one storage entry's id, title, path, mount state, type and byte sizes, and carries it
 * between components as a Parcelable. ExternalStorageHelper fills it through setPath, setType and
 * the size setters. writeToParcel and the private Parcel constructor must keep the same field
 * order, which CREATOR relies on.
 */
package com.seltatro.utils.externalstorage;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatro.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageInfo implements Parcelable {
    /**
     * Type codes; setType maps each to a fixed display title.
     */
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_EXTERNAL = 1;
    String id;
    String title;
    String path;
    String state;
    int type;
    long totalSize;
    long avaliableSize;

    /**
     * createFromParcel and newArray delegate to the helper methods parseParcel and createArray.
     */
    public static final Creator<ExternalStorageInfo> CREATOR = new Creator<ExternalStorageInfo>() {
        public ExternalStorageInfo parseParcel(Parcel parcel) {
            return new ExternalStorageInfo(parcel);
        }

        @Override
        public ExternalStorageInfo createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        public ExternalStorageInfo[] createArray(int size) {
            return new ExternalStorageInfo[size];
        }

        @Override
        public ExternalStorageInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    public ExternalStorageInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private ExternalStorageInfo(Parcel parcel) {
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.path = parcel.readString();
        this.state = parcel.readString();
        this.type = parcel.readInt();
        this.totalSize = parcel.readLong();
        this.avaliableSize = parcel.readLong();
    }

    /**
     * Stores path as given, with no normalisation and no id, unlike setPath.
     */
    public ExternalStorageInfo(String path) {
        this.path = path;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Keeps the first substring that starts with '/' and continues with word characters, each
     * optionally followed by one more character, so "x/mnt/sdcard" becomes "/mnt/sdcard"; input
     * with no match is kept whole.
     */
    public void setPath(String path) {
        Matcher matcher = Pattern.compile("(/(\\w+.?)+)+").matcher(path);
        if (matcher.find())
            this.path = matcher.group();
        else
            this.path = path;
        // The id comes from Util.EncodeMD5 of the argument as passed, so two inputs that normalise
        // to the same path can still get different ids.
        this.id = Util.EncodeMD5(path);
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Values other than the two constants set type but leave title unchanged.
     */
    public void setType(int type) {
        this.type = type;
        switch (type) {
            case ExternalStorageInfo.TYPE_LOCAL:
                setTitle("本地");
                break;
            case ExternalStorageInfo.TYPE_EXTERNAL:
                setTitle("移动存储");
                break;
        }
    }

    /**
     * Throws if StatFs cannot query the path. Both sizes are in bytes.
     */
    public void update() {
        this.avaliableSize = ExternalStorageHelper.getExternalStorageAvaliableSize(this.path);
        this.totalSize = ExternalStorageHelper.getExternalStorageTotalSize(this.path);
    }

    public long getAvaliableSize() {
        return this.avaliableSize;
    }

    public void setAvaliableSize(long avaliableSizes) {
        this.avaliableSize = avaliableSizes;
    }

    /**
     * True only when state equals MEDIA_MOUNTED; state stays null unless ExternalStorageHelper's
     * volume lookup set it.
     */
    public boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(this.state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match the Parcel constructor.
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.path);
        parcel.writeString(this.state);
        parcel.writeInt(this.type);
        parcel.writeLong(this.totalSize);
        parcel.writeLong(this.avaliableSize);
    }
}
