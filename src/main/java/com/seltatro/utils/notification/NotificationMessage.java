/*
 * Base for a notification with an id and the client that queues it. Subclasses build the outgoing
 * map in send.
 */
package com.seltatro.utils.notification;

public abstract class NotificationMessage {
	protected String id;
	protected NotificationClient notifier;
	
	public NotificationMessage(NotificationClient notifier) {
		this.notifier = notifier;
	}
	
	public abstract boolean send();
}
