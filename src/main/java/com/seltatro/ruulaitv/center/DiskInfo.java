package com.seltatro.ruulaitv.center;

/**
 * One disk as the service reports it: its title and its available and total size in bytes.
 */
public class DiskInfo {
    private String title;
    /**
     * Bytes still free; DisplayItem.create turns it into used space as total minus this.
     */
    private long avaliableSize;
    private long totalSize;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAvaliableSize() {
        return avaliableSize;
    }

    public void setAvaliableSize(long avaliableSize) {
        this.avaliableSize = avaliableSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
