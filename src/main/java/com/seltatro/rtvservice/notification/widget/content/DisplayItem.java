package com.seltatro.rtvservice.notification.widget.content;

public abstract class DisplayItem {
    public final static int TYPE_DOWNLOAD = 0;
    public final static int TYPE_NOTICE = 1;
    protected String id;
    protected int priority = 0;

    public DisplayItem(String id){
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    protected void setPriority(int priority) {
        this.priority = priority;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public abstract void copy(DisplayItem newItem);
}
