package com.galmerio.kfs.model;

public class ServerConfig {
	private String deviceId = "";
	private String serverUrl = "";
	private String serverName = "";
	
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

	public void setServerUrl(String serverUrl) {
		if (serverUrl != null) {
			serverUrl = serverUrl.trim();
			if (!serverUrl.endsWith("/")) {
				serverUrl += "/";
			}
			this.serverUrl = serverUrl;
		}
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerName(String serverName) {
		if (serverName != null) {
			this.serverName = serverName;
		}
	}

	public String getServerName() {
		return serverName;
	}
}
