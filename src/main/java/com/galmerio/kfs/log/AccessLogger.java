/*
 * Appends timestamped entries to two text files, DeviceAccess.txt and ServerAccess.txt, in the
 * base path from FileHandler, through one shared instance from getInstance. The constructor opens
 * both files in append mode. logDevice and logServer filter by logLevel and header, then write and
 * flush. When a file reaches maxFileSize, the log method closes its stream, passes the file to
 * archiveLog and reopens the same path. The streams and files are static fields shared by every
 * caller. A stream left null by a failed open makes the matching log method return without
 * writing.
 */
package com.galmerio.kfs.log;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.util.MediaFileScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AccessLogger
{
    private static AccessLogger instance = null;
    private static File deviceFile = null;
    private static File serverFile = null;

    private static OutputStream deviceStream = null;
    private static OutputStream serverStream = null;

    private String serverPath;
    private String devicePath;

    /**
     * With 90010, only entries whose header equals "INFO: " are written. With 90009, every entry
     * is written. Any other value writes nothing, but the size check still runs.
     */
    public static int logLevel;
    /**
     * Counts entries written to both files together; nothing shown resets it.
     */
    public static int entryCount = 0;

    private final String logExtension = ".log";
    /**
     * Compared with File.length in bytes, so the limit is 5,000,000 bytes.
     */
    private final int maxFileSize = 5 * 1000000;
    private final int retentionDays = 30;

    private AccessLogger()
    {
        // Set first, so a log call made while the base path is looked up does not construct again.
        instance = this;
        try
        {
            //DeviceAccess.txt
            devicePath = FileHandler.getBasePath(AppState.appContext);
            devicePath += "/DeviceAccess.txt";
            deviceFile = new File(devicePath);

            //Handle legacy file
            String oldLog = FileHandler.getBasePath(AppState.appContext) + "/BTLogger.txt";
            File oldLogFile = new File(oldLog);
            // An existing BTLogger.txt is renamed to DeviceAccess.txt before the stream opens, so
            // its old entries continue in the new file.
            if (oldLogFile.exists())
                oldLogFile.renameTo(deviceFile);

            deviceStream = new FileOutputStream(deviceFile, true);

            //ServerAccess.txt
            serverPath = FileHandler.getBasePath(AppState.appContext);
            serverPath += "/ServerAccess.txt";
            serverFile = new File(serverPath);
            serverStream = new FileOutputStream(serverFile, true);
        }
        catch (IOException ioex)
        {
            // Closes whichever stream was opened before the failure.
            close();
            ioex.printStackTrace();
        }
    }

    /**
     * Synchronized, so two threads calling this for the first time share one instance.
     */
    synchronized public static AccessLogger getInstance()
    {
        if (instance == null)
            instance = new AccessLogger();

        return instance;
    }

    synchronized public void logDevice(String msg, String header)
    {
        if (deviceStream == null) return;

        try
        {
            String fullMsg = "";

            // If the file was removed while its stream was open, the stream is reopened on the
            // same path so that later writes land in a file that exists again.
            if (!deviceFile.exists())
            {
                deviceFile = new File(devicePath);
                deviceStream.close();
                deviceStream = new FileOutputStream(deviceFile, true);
            }

            if (logLevel == 90010)
            {
                if (header.equals("INFO: "))
                {
                    entryCount++;

                    fullMsg = header + buildTimestamp() + "  : " + msg + "\r\n";
                    deviceStream.write(fullMsg.getBytes());
                    deviceStream.flush();
                }
            }
            else if (logLevel == 90009)
            {
                entryCount++;

                fullMsg = header + buildTimestamp() + "  : " + msg + "\r\n";
                deviceStream.write(fullMsg.getBytes());
                deviceStream.flush();
            }

            // A fresh File is used to read the current size. For example, a 4,999,990-byte file
            // plus a 60-byte entry reaches the limit. The stream closes first so archiveLog sees
            // the complete file, and reopening afterwards starts a new empty file.
            File file = new File(devicePath);
            if (file.length() >= maxFileSize)
            {
                deviceStream.close();
                archiveLog(file, fullMsg);
                deviceFile = new File(devicePath);
                deviceStream = new FileOutputStream(deviceFile, true);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works the same way as logDevice, but uses the server stream, file and path fields.
     */
    synchronized public void logServer(String msg, String header)
    {
        if (serverStream == null) return;

        try
        {
            String fullMsg = "";

            if (!serverFile.exists())
            {
                serverFile = new File(serverPath);
                serverStream.close();
                serverStream = new FileOutputStream(serverFile, true);
            }

            if (logLevel == 90010)
            {
                if (header.equals("INFO: "))
                {
                    entryCount++;

                    fullMsg = header + buildTimestamp() + "  : " + msg + "\r\n";
                    serverStream.write(fullMsg.getBytes());
                    serverStream.flush();
                }
            }
            else if (logLevel == 90009)
            {
                entryCount++;

                fullMsg = header + buildTimestamp() + "  : " + msg + "\r\n";
                serverStream.write(fullMsg.getBytes());
                serverStream.flush();
            }

            File file = new File(serverPath);
            if (file.length() >= maxFileSize)
            {
                serverStream.close();
                archiveLog(file, fullMsg);
                serverFile = new File(serverPath);
                serverStream = new FileOutputStream(serverFile, true);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Archives to access_logs/<name>_yyyyMMdd.log. The first archive of a day takes the whole file
     * by rename; later ones that day append the live file's contents and then remove the live file.
     */
    private void archiveLog(File logFile, String entry)
    {
        // A missing or non-regular file is left alone; the caller still reopens the path
        // afterwards.
        if (!logFile.isFile()) return;

        String fileName = logFile.getName();
        // The name before the last dot is kept, so DeviceAccess.txt is archived as
        // DeviceAccess_yyyyMMdd.log.
        int extensionIndex = fileName.lastIndexOf(".");
        String logName = fileName.substring(0, extensionIndex);

        String logDir = FileHandler.getBasePath(AppState.appContext) + "/access_logs/";
        File dir = new File(logDir);

        if (!dir.exists())
            dir.mkdir();

        // Locale.US keeps the date digits ASCII on any device locale; the day is taken in the
        // device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date currentTime = new Date();
        String timestamp = sdf.format(currentTime);

        String archivePath = FileHandler.getBasePath(AppState.appContext) + "/access_logs/" + logName + "_" + timestamp + logExtension;
        try
        {
            File archiveDate = new File(archivePath);

            // A later rollover on the same day appends the live file in 8192-byte chunks. The live
            // file is then deleted so the caller reopens an empty one, and the directory is
            // rescanned for media.
            if (archiveDate.exists())
            {
                OutputStream out = new FileOutputStream(archiveDate, true);
                InputStream in = new FileInputStream(logFile);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                in.close();
                out.flush();
                out.close();
                logFile.delete();

                MediaFileScanner scanner = new MediaFileScanner(AppState.appContext);
                scanner.scanPath(dir.getAbsolutePath());
            }
            else
            {
                // The first rollover of the day renames the whole live file onto the archive name.
                archiveDate.createNewFile();
                logFile.renameTo(archiveDate);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes both streams but keeps the fields set, so the null checks in the log methods still
     * pass after this call.
     */
    public void close()
    {
        try
        {
            if (deviceStream != null) deviceStream.close();
            if (serverStream != null) serverStream.close();
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
    }

    private String buildTimestamp()
    {
        // Subtracting the zone offset makes local formatting show UTC wall-clock time; at an
        // offset of +2 hours, 7,200,000 ms is removed. H:m:s is unpadded, so 9:05:07 prints as
        // 9:5:7.
        long utcTime = toUtc(System.currentTimeMillis());
        String timestamp = "UTC: " + new SimpleDateFormat("dd-MM-yyyy H:m:s").format(Long.valueOf(utcTime));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // One is added because Calendar.MONTH counts from zero. The local fields are also printed
        // without padding.
        return timestamp + " | Local: " + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
                + "-" + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY)
                + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
    }

    //Shift the time so that formatting it in the local zone shows the UTC wall-clock time
    private static long toUtc(long time)
    {
        // Uses the offset in force at the given time, so daylight saving and later zone changes
        // are taken into account.
        return time - TimeZone.getDefault().getOffset(time);
    }
}
