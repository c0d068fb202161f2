package com.galmerio.kfs.client.model2;

/**
 * Update priority.
 *
 */
public enum Priority {

	/** No priority. */
    NONE(1),
	/** Low priority. */
    LOW(2),
	/** Medium priority. */
    MEDIUM(3),
	/** High priority. */
    HIGH(4);
	
	/**
	 * Codes run from 1 to 4 in the same order as Severity's, but the two enums are separate types.
	 */
	private int code;
	
	/**
	 * Constructor
	 */
    private Priority(int code) {
		this.code = code;
	}
	
    public int getCode() {
    	return code;
    }
    
    /**
     * Get enum instance by code.
     * 
     * @param code Code
     * @return Priority
     */
    public static Priority fromCode(int code) {
    	// Any code outside 1 to 4 returns null, not NONE.
    	for (Priority priority : Priority.values()) {
			if (priority.getCode() == code) {
				return priority;
			}
		}
    	return null;
    }
}
