/*
 * Plain holder for a session's token, user name, server URL, device name and remember-me flag,
 * with no Gson annotations. Only the token can be read back; the other four fields have setters
 * but no getters in this class.
 */
package com.galmerio.kfs.client.model;

/**
 * セッションデータモデルクラス
 */
public class SessionData {
    private String token;
    private String userName;
    private String serverUrl;
    private String deviceName;
    private boolean rememberMe;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }
}
