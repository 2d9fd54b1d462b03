/*
 * Creates notice messages and sends them through the inherited client. Every public notify variant
 * funnels into sendWithColors with both colors left at NO_COLOR. The message id is the MD5-based
 * key of "notice" plus title plus icon URL, so notices with equal title and icon are keyed on the
 * same string.
 */
package com.seltatro.utils.notification;

public class NoticeNotifier extends NotificationClient {
	/**
	 * -1 marks a color as not set. It is sent to the service as is.
	 */
	private static final int NO_COLOR = -1;
	public static final String ID_KEY = "id";
	public static final String TITLE_KEY = "title";
	public static final String TITLE_COLOR_KEY = "title_color";
	public static final String SUB_TITLE_KEY = "sub_title";
	public static final String SUB_TITLE_COLOR_KEY = "sub_title_color";
	public static final String ICON_URL_KEY = "icon_url";
	public static final String BG_URL_KEY = "bg_url";

	public NoticeNotifier(String key) {
		super(key);
	}
	
	public NoticeMessage createMessage(String title, String subTitle, String iconUrl) {
		NoticeMessage message = new NoticeMessage(this);
		// A null iconUrl is concatenated as the text "null", so notifyTitle("A", ...) keys on
		// "noticeAnull".
		message.id = buildKey("notice", title + iconUrl);
		message.title = title;
		message.subTitle = subTitle;
		message.iconUrl = iconUrl;
		message.titleColor = NO_COLOR;
		message.subTitleColor = NO_COLOR;
		return message;
	}
	
	private boolean sendWithColors(String title, String subTitle, String iconUrl, int titleColor, int subTitleColor) {
		NoticeMessage message = createMessage(title, subTitle, iconUrl);
		message.setTitleColor(titleColor);
		message.setSubTitleColor(subTitleColor);
		return message.send();
	}
	
	public boolean notify(String title, String subTitle, String iconUrl) {
		return sendWithColors(title, subTitle, iconUrl, NO_COLOR, NO_COLOR);
	}

	public boolean notifyWithCode(String title, String subTitle, int code) {
	        // The numeric code is turned into text and sent in the icon URL slot, so code 7
	        // arrives as icon_url "7".
	        return notify(title, subTitle, String.valueOf(code));
	}
	
	public boolean notifyTitle(String title, String subTitle) {
		return notify(title, subTitle, null);
	}
	
	public boolean notifyTitleOnly(String title) {
		return notify(title, null, null);
	}
}
