/*
 * Holds one plain notice, with an optional background image and title and subtitle colors. On send
 * it flattens the notice into a string map under NoticeNotifier's keys for the owning client's
 * queue.
 */
package com.seltatro.utils.notification;

import java.util.HashMap;
import java.util.Map;

public class NoticeMessage extends NotificationMessage {
	String title;
	String subTitle;
	String iconUrl;
	String bgUrl;
	int titleColor;
	int subTitleColor;

	public NoticeMessage(NotificationClient notifier) {
		super(notifier);
	}
	
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
	
	public void setSubTitleColor(int subTitleColor) {
		this.subTitleColor = subTitleColor;
	}
	
	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}
	
	@Override
	public boolean send() {
		if (notifier != null) {
			Map<String, String> message = new HashMap<String, String>();
			message.put(NoticeNotifier.ID_KEY, id);
			message.put(NoticeNotifier.TITLE_KEY, title);
			message.put(NoticeNotifier.SUB_TITLE_KEY, subTitle);
			message.put(NoticeNotifier.ICON_URL_KEY, iconUrl);
			message.put(NoticeNotifier.BG_URL_KEY, bgUrl);
			// Colors travel as decimal strings. A color left unset by NoticeNotifier is -1 and
			// goes out as "-1".
			message.put(NoticeNotifier.TITLE_COLOR_KEY, String.valueOf(titleColor));
			message.put(NoticeNotifier.SUB_TITLE_COLOR_KEY, String.valueOf(subTitleColor));
			return notifier.enqueue(message);
		}
		return false;
	}
}
