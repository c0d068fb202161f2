/*
 * Pairs each device snapshot setting with a numeric code and an Android string resource id for its
 * display label. fromCode turns a code back into its constant by scanning values() in declaration
 * order, so codes must stay unique.
 */
package com.galmerio.kfs.client.model2;

import com.galmerio.kfs.R;

/**
 * Device snapshot settings.
 *
 */
public enum SnapshotSetting {
		
    /**
     * Codes run 1 to 11 with no gaps or repeats; fromCode relies on this to resolve each code to a
     * single constant.
     */
    STATUS_PAGE					(1, R.string.SNAPSHOT_SETTINGS_STATUS_PAGE),	
    SERVICE_STATUS_PAGE			(2, R.string.SNAPSHOT_SETTINGS_SERVICE_STATUS_PAGE),
    NETWORK_STATUS_PAGE			(3, R.string.SNAPSHOT_SETTINGS_NETWORK_STATUS_PAGE),
    MAINTENANCE_REPORT			(4, R.string.SNAPSHOT_SETTINGS_MAINTENANCE_REPORT),
    APPLICATION_STATUS_PAGE		(5, R.string.SNAPSHOT_SETTINGS_APPLICATION_STATUS_PAGE),
    EVENT_LOG					(6, R.string.SNAPSHOT_SETTINGS_EVENT_LOG),
    USB_LOG						(7, R.string.SNAPSHOT_SETTINGS_USB_LOG),
    FAX_REPORT					(8, R.string.SNAPSHOT_SETTINGS_FAX_REPORTS),
      IMAGE						(9, R.string.SNAPSHOT_SETTINGS_IMAGE),
      SYSTEM_SETTING_LIST   	(10, R.string.SNAPSHOT_SETTINGS_SYSTEM_SETTINGS_LIST),
      ON_DEMAND_USB_LOG         (11, R.string.SNAPSHOT_SETTINGS_ON_DEMAND_USB_LOG);

      private int code;
      private int stringResId;
      
      /**
     * Constructor
     * 
     * @param code Code
     * @param stringResId String resource id
     */
    private SnapshotSetting(int code, int stringResId) {
		this.code = code;
		this.stringResId = stringResId;
	}
	
    public int getCode() {
    	return code;
    }
    
    public int getStringResId(){
        return stringResId;
    }
    
    /**
     * Get enum instance.
     * 
     * @param code Code
     * @return Snapshot setting
     */
    public static SnapshotSetting fromCode(int code) {
    	// The scan checks each constant in turn; for example, fromCode(7) returns USB_LOG.
    	for (SnapshotSetting snapshotSetting : SnapshotSetting.values()) {
    		if (snapshotSetting.getCode() == code) {
    		    return snapshotSetting;
    		}
    	}
    	// An unmatched code, such as 0 or 12, yields null rather than an exception, so callers
    	// must check the result.
    	return null;
    }
}
