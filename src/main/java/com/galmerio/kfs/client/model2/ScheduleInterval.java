package com.galmerio.kfs.client.model2;

/**
 * Enumerations for available time intervals for polling scheduling rules.
 *
 */
public enum ScheduleInterval {

	/** Ten minute interval. */
    TEN_MINUTES		(1),
	/** Thirty minute interval. */
    THIRTY_MINUTES	(2),
	/** One hour interval. */
    ONE_HOUR		(3),
	/** Eight hour interval. */
    EIGHT_HOURS		(4),
    /** One minute interval */ 
    ONE_MINUTE      (5),
    /** Three minute interval */
    THREE_MINUTES   (6),
    /** Five minute interval */
    FIVE_MINUTES    (7);
	
	/**
	 * Codes do not follow duration order: ONE_MINUTE is 5 while TEN_MINUTES is 1. Ordering by code
	 * or by ordinal() does not sort by length of interval.
	 */
	private int code;
	
	/**
	 * Contructor
	 * 
	 * @param code Code
	 */
	private ScheduleInterval(int code) {
		this.code = code;
	}
	
	/**
	 * Get code.
	 * 
	 * @return Code
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Get enum instance.
	 * 
	 * @param code Code
	 * @return Time interval
	 */
	public static ScheduleInterval fromCode(int code) {
		// This matches by code, so 5 maps to ONE_MINUTE. Any code outside 1 to 7 returns null.
		for (ScheduleInterval scheduleInterval : ScheduleInterval.values()) {
			if (scheduleInterval.getCode() == code) {
				return scheduleInterval;
			}
		}
		return null;
	}	
}
