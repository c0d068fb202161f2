/*
 * Serializable holder for login details: user name, password, device id and server address. Each
 * field starts as an empty string and each setter ignores null, so getters never return null. All
 * four fields are non-transient and so part of the serialized form.
 */
package com.galmerio.kfs.model;

import java.io.Serializable;

public class SessionInfo implements Serializable
{
    /**
     * Fixed serial version; changing it makes previously serialized sessions fail to deserialize.
     */
    private static final long serialVersionUID = -757231619161802082L;

    private String userName;
    private String password;
    private String deviceId;
    private String serverAddress;

    public SessionInfo()
    {
        userName = new String();
        password = new String();
        deviceId = new String();
        serverAddress = new String();
    }

    public void setUserName(String userNameValue)
    {
        if (userNameValue != null)
        {
            userName = userNameValue;
        }
    }

    public String getUserName()
    {
        return userName;
    }

    public void setPassword(String passwordValue)
    {
        if (passwordValue != null)
        {
            password = passwordValue;
        }
    }

    public String getPassword()
    {
        return password;
    }

    public void setDeviceId(String deviceIdValue)
    {
        if (deviceIdValue != null)
        {
            deviceId = deviceIdValue;
        }
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setServerAddress(String serverAddressValue)
    {
        if (serverAddressValue != null)
        {
            serverAddress = serverAddressValue;
        }
    }

    public String getServerAddress()
    {
        return serverAddress;
    }
}
