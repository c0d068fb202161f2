package com.galmerio.kfs.client.model2;

/**
 * Event severity.
 *
 */
public enum Severity {
    
	/** No severity **/
	NONE	(1),
	/** Low severity. **/
    LOW		(2),
    /** Medium severity. **/
    MEDIUM	(3),
    /** High severity. **/
    HIGH	(4);
	
    /**
     * Codes start at 1, with NONE as 1, so no constant has code 0.
     */
    private int code;
    
    /**
     * Constructor
     * 
     * @param code Code
     */
    private Severity(int code) {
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
     * Get enum instance by code.
     * 
     * @param code Code
     * @return Severity
     */
    public static Severity fromCode(int code) {
    	
    	// This is a linear scan of values(); an unknown code such as 0 or 5 returns null, so
    	// callers must check for null.
    	for (Severity feedbackWeight : Severity.values()) {
			if (feedbackWeight.getCode() == code) {
				return feedbackWeight;
			}
		}
    	return null;
    }
    
}
