package com.galmerio.kfs.client.model2;

/**
 * Target types.
 *
 */
public enum TargetType {

	/** Group targets. */
    GROUPS(1),
	/** Device targets. */
    DEVICES(2);
	
	/**
	 * GROUPS is 1 and DEVICES is 2; there is no constant for 0.
	 */
	private int code;
	
	/**
	 * Constructor
	 */
    private TargetType(int code) {
		this.code = code;
	}
	
    public int getCode() {
    	return code;
    }
      
    /**
     * Get enum instance by code.
     * 
     * @param code Code
     * @return  Target Type
     */
    public static TargetType fromCode(int code) {
    	// Any code other than 1 or 2 returns null.
    	for (TargetType targetType : TargetType.values()) {
			if (targetType.getCode() == code) {
				return targetType;
			}
		}
    	return null;
    }
}
