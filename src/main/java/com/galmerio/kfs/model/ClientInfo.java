/*
 * Holds what is known about one client entry: names, download URL, server, supported actions,
 * timestamp and free text. String fields start empty, revision starts as "-1", and most setters
 * ignore null, so most getters need no null checks. Device and platform are kept as integer codes,
 * set directly or from a case-insensitive name, and getDeviceName maps the device code back to its
 * name. getFileName derives the last segment of the URL.
 */
package com.galmerio.kfs.model;

import java.util.Vector;
import java.util.regex.Pattern;

public class ClientInfo
{
    private int deviceCode;
    private String name;
    private int platformCode;
    private String displayName;
    private String url;
    private String server;
    private Vector<String> supportedActions;
    private long timestamp;
    private String description;
    private String summary;
    private String notes;
    private String revision;

    public ClientInfo()
    {
        name = new String();
        displayName = new String();
        url = new String();
        server = new String();
        supportedActions = new Vector<String>();
        description = new String();
        summary = new String();
        notes = new String();
        revision = "-1";
    }

    public void setName(String nameData)
    {
        if (nameData != null)
        {
            name = nameData;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setDeviceCode(int deviceCode)
    {
        this.deviceCode = deviceCode;
    }

    /**
     * Upper-cases the name before comparing, so "mobile_agent" sets 501 just as "MOBILE_AGENT"
     * does; null or an unknown name leaves the current code unchanged rather than resetting it.
     */
    public void setDeviceCodeFromName(String deviceName)
    {
        if (deviceName != null) 
        {
            deviceName = deviceName.toUpperCase();
            
            if (deviceName.equals("DEVICE_FIRMWARE"))
            {
                setDeviceCode(500);
            }
            else if (deviceName.equals("MOBILE_AGENT"))
            {
                setDeviceCode(501);
            }
            else if (deviceName.equals("DEVICE_ENHANCEMENT"))
            {
                setDeviceCode(502);
            }
            else if (deviceName.equals("DEVICE_OPT_LANGUAGE"))
            {
                setDeviceCode(503);
            }
        }
    }

    public int getDeviceCode()
    {
        return deviceCode;
    }

    /**
     * Reverses setDeviceCodeFromName for its four codes, e.g. 502 gives "DEVICE_ENHANCEMENT"; any
     * other code, including the default 0, gives an empty string.
     */
    public String getDeviceName()
    {
        String name = "";
        
        switch(deviceCode) 
        {
           case 500:
               name = "DEVICE_FIRMWARE";
              break;
           case 501:
               name = "MOBILE_AGENT";
              break;
           case 502:
              name = "DEVICE_ENHANCEMENT";
              break;
           case 503:
              name = "DEVICE_OPT_LANGUAGE";
              break;
        }

        return name;
    }
    
    public void setPlatformCode(int platformCode)
    {
        this.platformCode = platformCode;
    }

    /**
     * Same pattern as setDeviceCodeFromName: a case-insensitive match onto 600, 601 or 602, with
     * null or an unknown name leaving platformCode as it was.
     */
    public void setPlatformCodeFromName(String platform)
    {
        if (platform != null) 
        {
            platform = platform.toUpperCase();
            
            if (platform.equals("BLACKBERRY"))
            {
                setPlatformCode(600);
            }
            else if (platform.equals("ANDROID"))
            {
                setPlatformCode(601);
            }
            else if (platform.equals("IOS"))
            {
                setPlatformCode(602);
            }
        }
    }

    public void setDisplayName(String displayName)
    {
        if (displayName != null)
        {
            this.displayName = displayName;
        }
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setUrl(String url)
    {
        if (url != null)
        {
            this.url = url;
        }
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }

    public void setServer(String server)
    {
        if (server != null)
        {
            this.server = server;
        }
    }

    public String getServer()
    {
        return server;
    }

    public void setSupportedActions(Vector<String> supportedActions)
    {
        if (supportedActions != null)
        {
            this.supportedActions = supportedActions;
        }
    }

    /**
     * Returns the stored Vector itself, so changes the caller makes to it change this object's
     * list.
     */
    public Vector<String> getSupportedActions()
    {
        return supportedActions;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setDescription(String description)
    {
        if (description != null)
        {
            this.description = description;
        }
    }

    public String getDescription()
    {
        return description;
    }

    public void setSummary(String summary)
    {
        if (summary != null)
        {
            this.summary = summary;
        }
    }

    public String getSummary()
    {
        return summary;
    }

    /**
     * Stores the argument as given, null included; setNotes does the same, while the other String
     * setters here ignore null.
     */
    public void setRevision(String revision)
    {
        this.revision = revision;
    }

    public String getRevision()
    {
        return revision;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getFileName()
    {
        String[] urlParts;

        // contains() takes its argument literally, not as a regex.
        if (url.contains("\\"))
        {
            urlParts = url.split("\\\\");
        }
        else
        {
            // Pattern.quote is needed because "?" alone is a regex quantifier and would not
            // compile as a pattern.
            String[] header = url.split(Pattern.quote("?"));
            urlParts = header[0].split(Pattern.quote("/"));
        }

        return urlParts[urlParts.length - 1];
    }
}
