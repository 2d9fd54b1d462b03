/*
 * Maps the two notification type names to notifier instances and keeps a list of registered type
 * names with no duplicates.
 */
package com.seltatro.utils.notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotifierRegistry {
	public static final String NOTICE_TYPE = "notice_notification";
	public static final String DOWNLOAD_TYPE = "download_notification";
	private List<String> registered;
	
	public NotifierRegistry() {
		registered = new ArrayList<String>();
	}
	
	public static NotificationClient createNotifier(String type) {
		// The type name doubles as the client key sent with every notification. An unknown type
		// yields null, and a null type throws NullPointerException.
		if (type.equals(NOTICE_TYPE)) {
			return new NoticeNotifier(type);
		} else if (type.equals(DOWNLOAD_TYPE)) {
			return new DownloadNotifier(type);
		}
		return null;
	}
	
	public void register(String type) {
		boolean found = false;
		Iterator<String> iter = registered.iterator();
		// A linear scan, so a type already in the list is not added again and first-registration
		// order is kept.
		while(iter.hasNext()) {
			if (iter.next().equals(type)) {
				found = true;
				break;
			}
		}
		if (!found) {
			registered.add(type);
		}
	}
}
