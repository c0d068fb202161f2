package com.galmerio.kfs.client.model2;

/**
 * Labels from customers for their device field labels.
 * 
 *
 */
public enum CustomerDeviceFieldLabel {

	/** Customer label 1. */
	CUSTOMER_DEVICE_FIELD1_LABEL("customerDeviceField1Label"), 
	/** Customer label 2. */
	CUSTOMER_DEVICE_FIELD2_LABEL("customerDeviceField2Label"),
	/** Customer label 3. */
	CUSTOMER_DEVICE_FIELD3_LABEL("customerDeviceField3Label");

	/**
	 * Each key ends in "Label", which sets it apart from the matching key in CustomerDeviceField.
	 */
	private String key;

	/**
	 * Constructor
	 * 
	 * @param key Key
	 */
	private CustomerDeviceFieldLabel(String key) {
		this.key = key;
	}

	/**
	 * Get key.
	 * 
	 * @return Key
	 */
	public String getKey() {
		return key;
	}
}
