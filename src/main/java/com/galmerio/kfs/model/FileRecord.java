/*
 * Serializable container for one file's metadata and bytes. String fields and data start empty
 * rather than null, and every setter for an object field ignores null, so these getters do not
 * return null. fileSize and fileType are set on their own and are not derived from data.
 */
package com.galmerio.kfs.model;

import java.io.Serializable;

public class FileRecord implements Serializable
{
    /**
     * Fixed serial version, so instances serialized earlier still deserialize while field changes
     * stay compatible; changing this value makes stored instances unreadable.
     */
    private static final long serialVersionUID = -1826355324577739525L;

    // File information
    private String fileName;
    private int fileType;
    private int fileSize;
    private String mimeType;
    private String path;
    private String checksum;
    private byte[] data;
    private String description;

    public FileRecord()
    {
        fileName = new String();
        mimeType = new String();
        path = new String();
        checksum = new String();
        data = new byte[0];
        description = new String();
    }

    public void setFileName(String fileName)
    {
        if (fileName != null)
        {
            this.fileName = fileName;
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    public int getFileType()
    {
        return fileType;
    }

    public void setFileSize(int fileSize)
    {
        this.fileSize = fileSize;
    }

    public int getFileSize()
    {
        return fileSize;
    }

    public void setMimeType(String mimeType)
    {
        if (mimeType != null)
        {
            this.mimeType = mimeType;
        }
    }

    public String getMimeType()
    {
        return mimeType;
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

    public void setChecksum(String checksum)
    {
        if (checksum != null)
        {
            this.checksum = checksum;
        }
    }

    public String getChecksum()
    {
        return checksum;
    }

    /**
     * Keeps the caller's array itself, and getData returns that same array, so writes through
     * either reference change the record's bytes.
     */
    public void setData(byte[] data)
    {
        if (data != null)
        {
            this.data = data;
        }
    }

    public byte[] getData()
    {
        return data;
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

}
