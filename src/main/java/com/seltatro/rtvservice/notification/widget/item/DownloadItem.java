/*
 * Notification entry for a download, built through create with the download priority and updated
 * from newer items by copyFrom.
 */
package com.seltatro.rtvservice.notification.widget.item;

public class DownloadItem extends NotificationItem {
    public String iconUrl;
    public String title;
    public String subTitle;

    public static DownloadItem create(String id, String title, String subTitle, String iconUrl) {
        DownloadItem item = new DownloadItem(id);
        item.setTitle(title);
        item.setSubTitle(subTitle);
        item.setIconUrl(iconUrl);
        return item;
    }

    private DownloadItem(String id) {
        super(id);
        priority = TYPE_DOWNLOAD;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The subtitle serves as the progress text.
     */
    public String getProgressText() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    @Override
    public void copyFrom(NotificationItem newItem) {
        // A null field in the newer item keeps the current value, so an update may carry only what
        // changed; newItem must be a DownloadItem or the cast throws ClassCastException.
        if(((DownloadItem) newItem).iconUrl != null)
            iconUrl = ((DownloadItem) newItem).getIconUrl();
        if(((DownloadItem) newItem).title != null)
            title = ((DownloadItem) newItem).getTitle();
        if(((DownloadItem) newItem).subTitle != null)
            subTitle = ((DownloadItem) newItem).getProgressText();
    }
}
