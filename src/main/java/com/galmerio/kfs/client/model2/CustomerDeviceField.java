package com.galmerio.kfs.client.model2;

/**
 * Enumeration of customer-specified device fields.
 * 
 * 
 */
public enum CustomerDeviceField {

	/** Customer field 1. */
	CUSTOMER_DEVICE_FIELD_1("customDeviceField1"),
	/** Customer field 2. */
	CUSTOMER_DEVICE_FIELD_2("customDeviceField2"),
	/** Customer field 3. */
	CUSTOMER_DEVICE_FIELD_3("customDeviceField3"),
	/** Customer description. */
	DESCRIPTION("description"),
	/** Customer location. */
	LOCATION("location");

	/**
	 * The key is a fixed string name for the field, kept apart from the constant name. Changing it
	 * changes which key is used, while name() stays the same.
	 */
	private String key;

	/**
	 * Constructor
	 * 
	 * @param key Key
	 */
	private CustomerDeviceField(String key) {
		this.key = key;
	}

	/**
	 * @return Key
	 */
	public String getKey() {
		return key;
	}

}
