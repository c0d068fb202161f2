package com.galmerio.kfs.client.model2;

import com.galmerio.kfs.R;

/**
 * Enumeration of possible types of notifications. Related to notification profile and
 * notification activity.
 * 
 * 
 */
public enum NotificationType2 {

	/** Event-based notifications. */
	EVENT(1, R.string.NOTIFICATION_TYPE_EVENT),
	/** Alerts for toner levels below threshold. */
	TONER_LEVEL_ALERT(2, R.string.NOTIFICATION_TYPE_TONER_LEVEL_ALERT),
	/** Notifications for device page counters. */
	PAGE_COUNT(3, R.string.NOTIFICATION_TYPE_PAGE_COUNT);
	
	/**
	 * These integer codes are separate from ordinal(), so reordering the constants keeps each code
	 * the same.
	 */
	private final int code;
	private final int stringResId;

	/**
	 * Constructor
	 * 
	 * @param code
	 *            Code
	 * @param stringResId
	 * 			  String resource id            
	 */
	private NotificationType2(int code, int stringResId) {
		this.code = code;
		this.stringResId = stringResId;
	}
	
	public int getCode() {
		return code;
	}

	public int getStringResId() {
		return stringResId;
	}

	/**
	 * Get enum instance.
	 * 
	 * @param code
	 *            Code
	 * @return Notification type. `null` if no matching type
	 */
	public static NotificationType2 fromCode(int code) {
		// The first constant with a matching code wins, so codes must stay unique. Any other
		// value, such as 0, gives null.
		for (NotificationType2 notificationType : NotificationType2.values()) {
			if (notificationType.getCode() == code) {
				return notificationType;
			}
		}
		return null;
	}

}
