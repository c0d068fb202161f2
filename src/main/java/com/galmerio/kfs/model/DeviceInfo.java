package com.galmerio.kfs.model;

public class DeviceInfo {
	private String deviceId = "";
	private String label = "";
	private String description = "";
	private boolean active = false;
	private int priority;

	public void setDeviceId(String deviceId) {
		if (deviceId != null) {
			if (!deviceId.startsWith("mobile-")) {
				deviceId = "mobile-" + deviceId;
			}
			this.deviceId = deviceId;
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setLabel(String label) {
		if (label != null) {
			this.label = label;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setDescription(String description) {
		if (description != null) {
			this.description = description;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setPriority(int value) {
		priority = value;
	}

	public int getPriority() {
		return priority;
	}
}
