package com.galmerio.kfs.client.display;

import java.util.Locale;

/**
 * Formats the time elapsed between two task timestamps (milliseconds) as hh:mm:ss.
 */
public class DurationHelper {

    public static String formatDuration(long start, long end) {
        long seconds = (end - start) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
