/*
 * Holds one download notification's fields and, on send, packs them into a string map under
 * DownloadNotifier's keys, then hands the map to the owning client's queue.
 */
package com.seltatro.utils.notification;

import java.util.HashMap;
import java.util.Map;

public class DownloadMessage extends NotificationMessage {
	String title;
	String subTitle;
	String iconUrl;
	String opt;
	
	public DownloadMessage(NotificationClient notifier) {
		super(notifier);
	}

	@Override
	public boolean send() {
		// With no client there is nowhere to queue, so send returns false. Null fields go into the
		// map as null values.
		if (notifier != null) {
			Map<String, String> message = new HashMap<String, String>();
			message.put(DownloadNotifier.ID_KEY, id);
			message.put(DownloadNotifier.TITLE_KEY, title);
			message.put(DownloadNotifier.SUB_TITLE_KEY, subTitle);
			message.put(DownloadNotifier.ICON_URL_KEY, iconUrl);
			message.put(DownloadNotifier.OPT_KEY, opt);
			return notifier.enqueue(message);
		}
		return false;
	}
}
