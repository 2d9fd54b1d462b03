package com.seltatro.ruulaitv.center.fragment.setting;

/**
 * One disk row of the settings tab: the disk's title and its used and total space in bytes.
 */
public class DisplayItem {
    final String title;
    final long usedSize;
    final long totalSize;

    private DisplayItem(String title, long usedSize, long totalSize) {
        this.title = title;
        this.usedSize = usedSize;
        this.totalSize = totalSize;
    }

    public static DisplayItem create(String title, long avaliableSize, long totalSize) {
        // Used is total minus available: 64 GB total with 20 GB available gives 44 GB used.
        return new DisplayItem(title, totalSize - avaliableSize, totalSize);
    }
}
