/*
 * The base of a notification row, keyed by an id that can be changed later. Each subclass sets its
 * priority and copies another item's content in copyFrom.
 */
package com.seltatro.rtvservice.notification.widget.item;

public abstract class NotificationItem {
    public final static int TYPE_DOWNLOAD = 0;
    public final static int TYPE_NOTICE = 1;
    protected String id;
    /**
     * Stays 0, the download value, unless a subclass calls setPriority.
     */
    protected int priority = 0;

    public NotificationItem(String id){
        this.id = id;
    }

    /** The row kind, which also orders the rows: downloads (0) below notices (1). */
    public int getPriority() {
        return priority;
    }

    protected void setPriority(int priority) {
        this.priority = priority;
    }

    public String getKey() {
        return id;
    }

    public void setKey(String id) {
        this.id = id;
    }

    public abstract void copyFrom(NotificationItem newItem);
}
