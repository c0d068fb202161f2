package com.galmerio.kfs.model;

public class AppVersion {

	private String name = "", version = "";
	private int minorVersion, majorVersion;

	public void setVersion(String value) {
		if (value != null) {
			version = value;
		}
	}

	public String getVersion() {
		return version;
	}

	public void setName(String value) {
		if (value != null) {
			name = value;
		}
	}

	public String getName() {
		return name;
	}

	public void setMinorVersion(int value) {
		minorVersion = value;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMajorVersion(int value) {
		majorVersion = value;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

}
