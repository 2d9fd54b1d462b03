/*
 * Builds download messages and sends the start, update and finish steps of one download
 * notification. A download is identified by an id. Callers pass one in, or it is derived as
 * Util.EncodeMD5 of "download:" plus title plus icon URL, and queryDownloadId and buildDownloadKey
 * both hash exactly that string. Each step creates a DownloadMessage tagged with an opt value
 * ("start", "update" or "finish") and queues it through the inherited client.
 */
package com.seltatro.utils.notification;

import android.text.TextUtils;

import com.seltatro.utils.Util;

public class DownloadNotifier extends NotificationClient {
	public static final String ID_KEY = "id";
	public static final String TITLE_KEY = "title";
	public static final String SUB_TITLE_KEY = "sub_title";
	public static final String ICON_URL_KEY = "icon_url";
	public static final String OPT_KEY = "opt";

	public DownloadNotifier(String key) {
		super(key);
	}

	public static String buildDownloadKey(String title, String iconUrl) {
		return Util.EncodeMD5("download:" + title + iconUrl);
	}
	
	public DownloadMessage createMessage(String id, String title, String subTitle, String iconUrl, String opt) {
		DownloadMessage message = new DownloadMessage(this);
		// An empty or null id falls back to the key built from title and icon URL.
		if (!TextUtils.isEmpty(id)) {
			message.id = id;
		} else {
			message.id = buildKey("download:", title + iconUrl);
		}
		message.title = title;
		message.subTitle = subTitle;
		message.iconUrl = iconUrl;
		message.opt = opt;
		return message;
	}
	
	public String queryDownloadId(String title, String iconUrl) {
		DownloadMessage message = createMessage(buildKey("download:", title + iconUrl), title, null, iconUrl, "start");
		// The id is returned only when send reports success, and send returns whatever the
		// client's enqueue returns.
		return message.send() ? message.id : null;
	}
	
	public String queryDownloadIdByIndex(String title, int index) {
		return queryDownloadId(title, String.valueOf(index));
	}
	
	/**
	 * Updates the download notification, showing the progress percentage as subtitle.
	 */
	public boolean notifyProgress(String id, int progress, String title, String iconUrl) {
		// The percentage goes inside the subtitle text. The closing "%)..." is appended outside
		// the format string so the % is not read as a format specifier. For progress 42 the text
		// ends in "(42%)...".
		return notifyUpdate(id, title, String.format("正在下载(%d", progress) + "%)...", iconUrl);
	}
	
	public boolean notifyUpdate(String id, String title, String subTitle, String iconUrl) {
		DownloadMessage message = createMessage(id, title, subTitle, iconUrl, "update");
		return message.send();
	}
	
	public boolean notifyFinish(String id) {
		DownloadMessage message = createMessage(id, null, null, null, "finish");
		return message.send();
	}
}
