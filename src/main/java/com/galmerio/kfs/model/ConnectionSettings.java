/*
 * Plain holder for the host, port, path and timeout of a connection; host and path start empty and
 * their setters ignore null, while the numeric setters accept any value without range checks.
 */
package com.galmerio.kfs.model;

public class ConnectionSettings
{
    private String host;
    private int port;
    private String path;
    private int timeoutSeconds;

    public ConnectionSettings()
    {
        host = new String();
        path = new String();
        // Timeout defaults to 30 seconds; port has no default and stays 0 until setPort is called.
        timeoutSeconds = 30;
    }

    // Getters and setters
    public void setHost(String host)
    {
        if (host != null)
        {
            this.host = host;
        }
    }

    public String getHost()
    {
        return host;
    }

    public void setPath(String path)
    {
        if (path != null)
        {
            this.path = path;
        }
    }

    public String getPath()
    {
        return path;
    }

    public void setTimeoutSeconds(int timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }

    public int getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }
}
