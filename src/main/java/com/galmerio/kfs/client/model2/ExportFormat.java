package com.galmerio.kfs.client.model2;

/**
 * Enumeration of possible export formats.
 *
 */
public enum ExportFormat {

	/** CSV **/
    CSV(1),
    /** XML **/
	XML(2);
	
	/**
	 * CSV is 1 and XML is 2, set by the constants rather than by ordinal().
	 */
	private int code;
	
	/**
	 * Contructor
	 * 
	 * @param code Code
	 */
	private ExportFormat(int code) {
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
	 * @return Export format
	 */
	public static ExportFormat fromCode(int code) {
		// An unknown code, including 0, returns null, so callers must handle a missing format.
		for (ExportFormat schedulingRuleType : ExportFormat.values()) {
			if (schedulingRuleType.getCode() == code) {
				return schedulingRuleType;
			}
		}
		return null;
	}
}
