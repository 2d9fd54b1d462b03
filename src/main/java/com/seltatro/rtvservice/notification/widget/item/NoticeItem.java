/*
 * Notification entry for a notice with title, subtitle, icon, background image and two text
 * colors. create fills everything except bgUrl, which stays null until setBgUrl is called.
 * copyFrom merges a newer notice into this one, skipping null strings.
 */
package com.seltatro.rtvservice.notification.widget.item;

public class NoticeItem extends NotificationItem {
    public String title;
    public String subTitle;
    public String iconUrl;
    public String bgUrl;
    public int titleColor;
    public int subTitleColor;

    public static NoticeItem create(String id, String title, String subTitle, String iconUrl, int titleColor, int subTitleColor) {
        NoticeItem item = new NoticeItem(id);
        item.setTitle(title);
        item.setSubTitle(subTitle);
        item.setIconUrl(iconUrl);
        item.setTitleColor(titleColor);
        item.setSubTitleColor(subTitleColor);
        return item;
    }

    private NoticeItem(String id) {
        super(id);
        // Marks the entry with the notice priority, in contrast to download entries.
        priority = TYPE_NOTICE;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getSubTitleColor() {
        return subTitleColor;
    }

    public void setSubTitleColor(int subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    @Override
    public void copyFrom(NotificationItem newItem) {
        // A null string in the newer item keeps the current value; newItem must be a NoticeItem or
        // the cast throws ClassCastException.
        if(((NoticeItem) newItem).iconUrl != null)
            iconUrl = ((NoticeItem) newItem).getIconUrl();
        if(((NoticeItem) newItem).title != null)
            title = ((NoticeItem) newItem).getTitle();
        if(((NoticeItem) newItem).subTitle != null)
            subTitle = ((NoticeItem) newItem).getSubTitle();
        if(((NoticeItem) newItem).bgUrl != null)
            bgUrl = ((NoticeItem) newItem).getBgUrl();
        // The colors are ints and cannot be null, so they are always copied, and a zero color in
        // the update replaces the current one.
        titleColor = ((NoticeItem) newItem).getTitleColor();
        subTitleColor = ((NoticeItem) newItem).getSubTitleColor();
    }
}
