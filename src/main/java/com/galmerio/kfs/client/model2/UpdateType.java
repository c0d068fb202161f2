package com.galmerio.kfs.client.model2;

/**
 * Enumeration of possible update types.
 *
 */
public enum UpdateType {

    /**
     * Codes 1 to 3 are set by the constants and do not depend on declaration order.
     */
    DEVICE_FIRMWARE(1),
	DEVICE_ENHANCEMENT(2),
	DEVICE_OPT_LANGUAGE(3);
	
	private int code;
	
	/**
	 * Contructor
	 * 
	 * @param code Code
	 */
	private UpdateType(int code) {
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
	 * @return Device Update Type
	 */
	public static UpdateType fromCode(int code) {
		// An unknown code returns null rather than throwing, so callers must handle a missing
		// type.
		for (UpdateType updateType : UpdateType.values()) {
			if (updateType.getCode() == code) {
				return updateType;
			}
		}
		return null;
	}	
}
