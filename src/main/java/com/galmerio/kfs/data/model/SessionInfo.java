/*
 * Holds a session's URL, token, name, time zone and description as plain fields, each set and read
 * through a getter and setter pair.
 */
package com.galmerio.kfs.data.model;

public class SessionInfo {

    private String url = null;
    private String token = null;
    private String name = null;
    private int timeZone = 0;
    private String description = null;

    /**
     * The String setters ignore null, so once a field has a value it cannot be cleared back to
     * null through them.
     */
    public void setName(String newName) {
        if(newName != null) {
            name = newName;
        }
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String newUrl) {
        if(newUrl != null) {
            url = newUrl;
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String newToken) {
        if(newToken != null) {
            token = newToken;
        }
    }

    /**
     * Zero is ignored, so once a non-zero time zone is set it can never be set back to 0.
     */
    public void setTimeZone(int newTimeZone) {
        if(newTimeZone != 0) {
            timeZone = newTimeZone;
        }
    }

    public int getTimeZone() {
        return timeZone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        if(newDescription != null) {
            description = newDescription;
        }
    }
}
