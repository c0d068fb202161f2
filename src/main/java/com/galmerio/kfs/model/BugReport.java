package com.galmerio.kfs.model;

import java.io.Serializable;

/**
 * Model for bug reports. Used for bug report transfers
 */
public class BugReport implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -3136799209777415131L;
	private String userName = "";
	private String deviceModel = "";
	private String title = "";
	private String description = "";
	private String contactInfo = "";
	private boolean attachScreenshot = false;
	private boolean anonymous = false;
	private ConnectionType connectionType = ConnectionType.NONE;
	private byte[] attachment = new byte[0];
	private int reportId;
	private int retryCount;
	private String appVersion = "";
	private String osVersion = "";
	private String logPath = "";
	private String screenshotPath = "";
	private String filePath = "";
	private int fileSize;
	private int priority;
	private String dateTime = "";
	private AccessLevel accessLevel = AccessLevel.NONE;
	private String status = "";
	private boolean urgent = false;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public void setUserName(String value) {
		if (value != null) {
			userName = value;
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setDeviceModel(String value) {
		if (value != null) {
			deviceModel = value;
		}
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setTitle(String value) {
		if (value != null) {
			title = value;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String value) {
		if (value != null) {
			description = value;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setContactInfo(String value) {
		if (value != null) {
			contactInfo = value;
		}
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setAttachScreenshot(boolean value) {
		attachScreenshot = value;
	}

	public boolean isAttachScreenshot() {
		return attachScreenshot;
	}

	public void setAnonymous(boolean value) {
		anonymous = value;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setConnectionType(ConnectionType value) {
		connectionType = value;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setAttachment(byte[] value) {
		if (value != null) {
			attachment = value;
		}
	}

	public byte[] getAttachment() {
		return attachment;
	}

	public void setReportId(int value) {
		reportId = value;
	}

	public int getReportId() {
		return reportId;
	}

	public void setRetryCount(int value) {
		retryCount = value;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setAppVersion(String value) {
		if (value != null) {
			appVersion = value;
		}
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setLogPath(String value) {
		if (value != null) {
			logPath = value;
		}
	}

	public String getLogPath() {
		return logPath;
	}

	public String toString() {
		return getTitle() + " : " + getUserName() + " : " + getConnectionType();
	}

	public String getScreenshotPath() {
		return screenshotPath;
	}

	public void setScreenshotPath(String screenshotPath) {
		if (screenshotPath != null) {
			this.screenshotPath = screenshotPath;
		}
	}

	public BugReport copy() {

		BugReport copy = null;

		try {
			copy = (BugReport) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			copy = this;
		}

		return copy;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		if (osVersion != null) {
			this.osVersion = osVersion;
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		if (filePath != null) {
			this.filePath = filePath;
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String value) {
		if (value != null) {
			dateTime = value;
		}
	}

	public AccessLevel getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(AccessLevel accessLevel) {
		this.accessLevel = accessLevel;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public static enum ConnectionType {
		USB, BT, WIFI, NONE
	};

	public static enum AccessLevel {
		MANAGE, MONITOR, NONE
	};
}
