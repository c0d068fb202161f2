package com.galmerio.kfs.client.model2;

/**
 * Connection types.
 *
 */
public enum ConnectionType {

	/** No connection. */
    NONE	(0),
	/** Direct connection. */
    DEVICE	(1),
	/** Connection via gateway. */
    GATEWAY	(2),
	/** Connection via mobile device. */
    MOBILE (3);
	
	/**
	 * Unlike most enums here, codes start at 0, and NONE has code 0.
	 */
	private int code;
	
	/**
	 * Constructor
	 */
	private ConnectionType(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Get enum instance.
	 * 
	 * @param code Code
	 * @return Connection type
	 */
	public static ConnectionType fromCode(int code) {
		// A code outside 0 to 3 returns null rather than NONE, so a missing connection and an
		// unknown code are told apart.
		for (ConnectionType exportFormatType : ConnectionType.values()) {
			if (exportFormatType.getCode() == code) {
				return exportFormatType;
			}
		}
		return null;
	}
}
