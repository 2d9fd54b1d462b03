/*
 * Defines the common type the overlays take as their data and the Parcelable form it crosses the
 * binder in. writeToParcel writes a kind code, then that kind's fields. The CREATOR reads the code
 * first and rebuilds the matching subclass, reading the fields in the same order.
 */
package com.seltatro.rtvservice.ui.overlay.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Crosses the binder as its kind followed by that kind's fields, so a PointerData or a
 * VisibilityData comes out as the same kind it went in.
 */
public class HardwareData implements Parcelable {
    private static final int KIND_POINTER = 1;
    private static final int KIND_VISIBILITY = 2;

    /**
     * The constructor is package-private, so only this package, its subclasses and the CREATOR can
     * create instances.
     */
    HardwareData() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order written here must match the read order in createFromParcel, or values
        // land in the wrong fields.
        if (this instanceof PointerData) {
            PointerData pointer = (PointerData) this;
            dest.writeInt(KIND_POINTER);
            dest.writeInt(pointer.pointerX);
            dest.writeInt(pointer.pointerY);
            dest.writeInt(pointer.state);
        } else if (this instanceof VisibilityData) {
            dest.writeInt(KIND_VISIBILITY);
            dest.writeInt(((VisibilityData) this).visible ? 1 : 0);
        } else {
            // Any other subclass is written as kind 0 with no fields, and so comes back as a plain
            // HardwareData.
            dest.writeInt(0);
        }
    }

    public static final Creator<HardwareData> CREATOR = new Creator<HardwareData>() {
        @Override
        public HardwareData createFromParcel(Parcel source) {
            // An unknown kind code, including 0, yields a bare HardwareData rather than failing.
            switch (source.readInt()) {
                case KIND_POINTER:
                    PointerData pointer = new PointerData();
                    pointer.pointerX = source.readInt();
                    pointer.pointerY = source.readInt();
                    pointer.state = source.readInt();
                    return pointer;
                case KIND_VISIBILITY:
                    return new VisibilityData(source.readInt() != 0);
                default:
                    return new HardwareData();
            }
        }

        @Override
        public HardwareData[] newArray(int size) {
            return new HardwareData[size];
        }
    };
}
