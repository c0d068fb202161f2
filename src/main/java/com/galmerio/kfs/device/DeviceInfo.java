package com.galmerio.kfs.device;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/** 
 * <p>This class acts as a utility for checking and retrieving various types
 * of pertinent information about the device or application.</p>
 * 
 */
public final class DeviceInfo
{
	/**
	 * <p>Get the device's identifier.</p>
	 * 
	 * @param context
	 * 		  The current app context.
	 * 
	 * @return The device identifier.
	 */
	public static String getDeviceId(Context context)
	{
		// Fallback returned when there is no telephony service or it gives no id.
		String deviceId = "unknown";

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
			deviceId = telephonyManager.getDeviceId();
		
		//Ensure a suitable result is returned in case the device has no id
		if ((deviceId == null) || deviceId.equals(""))
		{
			deviceId = "unknown";
		}
		
		return deviceId;
	}
	
	/**
	 * <p>Get the device's serial number.</p>
	 * 
	 * @param context
	 * 		  The current app context.
	 * 
	 * @return The device serial number.
	 */
	public static String getSerialNumber(Context context) 
	{
		//Ensure serial number is valid (not null or empty)
		String deviceSerial = android.os.Build.SERIAL; 
		// "unknown" is treated as missing, like null or empty.
		if ((deviceSerial == null) || (deviceSerial.equals("")) || (deviceSerial.equals("unknown")))
		{
			deviceSerial = getDeviceId(context);
			
			/*
			 * In the event of no valid IMEI number...
			 * get an alternate method for uniquely identifying the device (add > 1 serial number values)
			 */
			if (deviceSerial.equals("unknown") || deviceSerial.equals(""))
				deviceSerial = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + 
									  (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + 
									  (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + 
									  (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + 
									  (Build.USER.length() % 10); //15 digits
		}
	 
		// Uppercased so hex ids compare the same regardless of case.
		return deviceSerial.toUpperCase();
	}

	/**
	 * <p>Get the device's model name.</p>
	 * 
	 * @return The current device model.
	 */
    public static String getModel()
    {
        return android.os.Build.MODEL;
    }

    public static BluetoothAdapter getBluetoothAdapter()
    {
        return BluetoothAdapter.getDefaultAdapter();
    }

	/**
	 *	<p>Check whether the device's storage can be accessed.</p>
	 *	
	 *	@return Whether or not the device has storage available
	 */
	public static boolean isSdCardMounted() 
	{
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

    /**
     * <p>Checks whether the device has a camera that can capture images.</p>
     *
     * @param context
     *        The current application context.
     *
     * @return Whether or not the device has an accessible camera.
     */
    public static boolean hasCamera(Context context)
    {
        //Check for the presence of a camera
        if (context != null)
        {
            PackageManager pm = context.getPackageManager();

            // The feature flag alone is not enough, so an activity that handles image capture must
            // also resolve.
            if ((pm != null) && (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)))
            {
                Intent testIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                ComponentName cameraComponent = testIntent.resolveActivity(pm);

                if (cameraComponent != null)
                    return true;
            }
        }

        return false;
    }
	
	
    /**
     * <p>Get the version of Android the application is running on.</p>
     * 
     * @return The Android version.
     */
    public static String getAndroidVersion() 
    {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }


	/**
	 * <p>Get the version of the application.</p>
	 * 
	 * @param context
	 * 			  The current app context.
	 * 
	 * @return The application version.
	 */
	public static String getAppVersion(Context context)
	{
		String appVersionText = "";
				
		try
		{
			if (context != null)
			{
				PackageInfo appInformation = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				appVersionText = appInformation.versionName;
			}
		}
		catch (NameNotFoundException e)
		{
			//Fail quietly
			e.printStackTrace();
		}
		
		return appVersionText;
	}


    /**
     * Returns the greatest "major.minor.patch" string, comparing the three parts numerically, so
     * 1.10.0 beats 1.9.9.
     */
    public static String getLatestVersion(Vector<String> fileArray)
    {
        String latest = "";

        if (fileArray != null)
        {
            // An empty vector throws here, and a null vector returns "".
            latest = fileArray.elementAt(0);

            // When the first element is empty, it is returned without looking at the rest.
            if (!latest.equals(""))
            {
                for (int pos = 1; pos < fileArray.size(); pos++)
                {
                    String thisVersion = fileArray.elementAt(pos);

                    String[] latestVals = latest.split("\\."); //Split on '.' - must be escaped
                    String[] thisVals   = thisVersion.split("\\."); //Split on '.' - must be escaped

                    // Each version needs at least three dot-separated integers, otherwise the
                    // array index or parseInt throws; a fourth part is ignored.
                    for (int val = 0; val < 3; val++)
                    {
                        int latestValue = Integer.parseInt(latestVals[val]);
                        int thisValue   = Integer.parseInt(thisVals[val]);

                        if (latestValue == thisValue) continue;

                        if (latestValue < thisValue) //Found a later version
                            latest = thisVersion;

                        // The first differing part decides, and ties keep the earlier element.
                        break;
                    }
                }
            }
        }

        return latest;
    }


	/**
	 * <p>Get the amount of available storage.</p>
	 * 
	 * @return The available storage.
	 */
	public static long getAvailableStorage()
	{
	    long availableSpace = 0;
	    StatFs stat = null;
	    boolean sdCardAccessible = isSdCardMounted();
	    
	    if (sdCardAccessible)
	    {	        
	        stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	        // The casts to long happen before multiplying, so blocks times size does not overflow
	        // int on large volumes.
	        availableSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();	        	        
	    }
	    else
	    {
	        stat = new StatFs(Environment.getDataDirectory().getPath());
	        availableSpace = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
	    }
	        	    
	    return availableSpace;
	}
	
	
	/**
	 * <p>Format the provided date string into the current date format.</p>
	 * 
	 * @param dateVal
	 * 		  The date string.
	 * @param context
	 * 		  The calling context - required for the user's date format.
	 * 
	 * @return The formatted date string.
	 */
	public static String formatDate(String dateVal, Context context)
	{		
		try
		{
			// Input must be epoch millis as a decimal string; a non-numeric value is returned
			// unchanged.
			Date convertedDate = new Date(Long.parseLong(dateVal));
            dateVal = DateFormat.getDateFormat(context).format(convertedDate);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return dateVal;
	}
	
	
	/**
	 * <p>Format the provided time string into the current time format.</p>
	 * 
	 * @param timeVal
	 * 		  The time string.
	 * @param context
	 * 		  The calling context - required for the user's time format.
	 * 
	 * @return The formatted time string.
	 */
	public static String formatTime(String timeVal, Context context)
	{	
		try
		{
			// Same rule as formatDate: a non-numeric input is returned as is.
			Date convertedTime = new Date(Long.parseLong(timeVal));
            timeVal = DateFormat.getTimeFormat(context).format(convertedTime);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return timeVal;
	}

	
	/**
	 * @param time
	 * 		  The epoch time to get the day of the month for.
	 * 
	 * @return The day of the month extracted from the given epoch time.
	 */
	public static int getDayOfMonth(long time)
	{
		return getCalendar(time).get(Calendar.DATE);

	}
	
	
	/**
	 * @param time
	 * 		  The epoch time to get the month from.
	 * 
	 * @return The month extracted from the given epoch time.
	 */
	public static int getMonth(long time)
	{
		// Zero-based, so January gives 0.
		return getCalendar(time).get(Calendar.MONTH);
	}
	
	
	/**
	 * @param time
	 * 		  The epoch time to get the year from.
	 * 
	 * @return The year extracted from the given epoch time.
	 */
    public static int getYear(long time)
    {
        return getCalendar(time).get(Calendar.YEAR);
    }

    /**
     * @param time
     * 		  The epoch time to get the Calendar instance for.
     *
     * @return The calendar instance of the given parameter.
     */
    private static Calendar getCalendar(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }
	

	/**
	 * <p>Convert milliseconds to seconds (epoch time).</p>
	 * 
	 * @param millis
	 * 		  The millisecond time to convert.
	 * 
	 * @return The converted time string in seconds.
	 */
	public static String millisToSeconds(String millis)
	{
		// Integer division truncates, e.g. "1999" gives "1". Non-numeric input throws.
		return String.valueOf(Long.parseLong(millis) / 1000);
	}
	
	
	/**
	 * <p>Convert seconds to milliseconds.</p>
	 * 
	 * @param seconds
	 * 		  The epoch time in seconds.
	 * 
	 * @return The converted time string in milliseconds.
	 */
	public static String secondsToMillis(String seconds)
	{
		// Overflows silently for values above Long.MAX_VALUE / 1000.
		return String.valueOf(Long.parseLong(seconds) * 1000);
	}
	
	
	/**
	 * <p>Format a millisecond time string as "yyyy/MM/dd hh:mm:ss a".</p>
	 * 
	 * @param timeStamp
	 * 		  The epoch time in milliseconds.
	 * 
	 * @return The formatted date and time.
	 */
	public static String formatTimestamp(String timeStamp)
	{
	  	Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(timeStamp));
		
		// hh with a gives a 12-hour clock with AM/PM in the default locale and zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
		
		return dateFormat.format(calendar.getTime());
	}
	

	/**
	 * <p>Format a millisecond time as "yyyy/MM/dd hh:mm:ss a".</p>
	 * 
	 * @param timeStamp
	 * 		  The epoch time in milliseconds.
	 * 
	 * @return The formatted date and time, or "-" for a zero time.
	 */
	public static String formatMillis(long timeStamp)
	{
		 // Zero is treated as "no time" rather than the epoch.
		 if (timeStamp != 0)
		 {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeStamp);
			TimeZone timeZone = TimeZone.getDefault();
			calendar.setTimeZone(timeZone);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
			
			return dateFormat.format(calendar.getTime());
		 }
		 
		 return "-";
	}
	
	
	/**
	 * <p>Parse a device time, in epoch milliseconds or such as "2026-12-18T11:16:23"; null when it does not parse.</p>
	 */
	public static Date parseDate(String dateVal)
	{
		if (dateVal.matches("\\d+"))
			return new Date(Long.parseLong(dateVal));
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dateVal, new ParsePosition(0));
	}
	
	
	/**
	 * <p>Format a date as "yyyy/MM/dd hh:mm:ss a", or "-" for no date.</p>
	 */
	public static String formatDate(Date date)
	{
		return date == null ? "-" : new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(date);
	}
	
	
	/**
	 * <p>Get the date selected in a date picker.</p>
	 * 
	 * @param fromDate
	 * 		  The date picker.
	 * 
	 * @return The selected date.
	 */
	public static Date getDateFromPicker(DatePicker fromDate)
	{
		int day = fromDate.getDayOfMonth();
        // DatePicker months are zero-based like Calendar, so no adjustment is needed.
        int month = fromDate.getMonth();
        int year =  fromDate.getYear();
        
        Calendar calendar = Calendar.getInstance();
        // Only the date is set; the time of day and milliseconds stay at the current time.
        calendar.set(year, month, day);
                
		return calendar.getTime();
	}
	
	
	/**
	 * <p>Get the date and time selected in a date picker and a time picker.</p>
	 * 
	 * @param fromDate
	 * 		  The date picker.
	 * @param fromTime
	 * 		  The time picker.
	 * 
	 * @return The selected date and time.
	 */
	public static Date getDateTimeFromPickers(DatePicker fromDate, TimePicker fromTime)
	{
		int day = fromDate.getDayOfMonth();
        int month = fromDate.getMonth();
        int year =  fromDate.getYear();
                
        int hour;
        int min;
        // getHour and getMinute exist only from API 23 (M); older releases use the current-hour
        // methods.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hour = fromTime.getHour();
            min = fromTime.getMinute();
        } else {
            hour = fromTime.getCurrentHour();
            min = fromTime.getCurrentMinute();
        }
        
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds keep the current time's values.
        calendar.set(year, month, day, hour, min);
                
		return calendar.getTime();
	}

	
	/**
	 * @param context
	 * 		  Unused.
	 * 
	 * @return An empty string.
	 */
	public static String getBlankValue(Context context)
	{
		return "";
	}
	

    public static void setTimeToPicker(TimePicker timePicker, Calendar calendar)
    {
        // Same API 23 split as getDateTimeFromPickers, with HOUR_OF_DAY used for the 24-hour
        // value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
        else
        {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }
}
