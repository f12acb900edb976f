/*
 * Turns raw numbers into display strings: durations as h:mm:ss or m:ss, percentages, and byte
 * counts scaled to the largest binary unit they reach. The byte formatters take unit names from
 * the bytesizes string array, or fall back to the built-in names, and then walk BYTE_UNITS from
 * largest to smallest.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {
    /**
     * Ordered largest first, so the first unit giving a quotient of at least 1 is the biggest that
     * fits. Index i lines up with BYTE_UNIT_NAMES and the resource array.
     */
    static final long[] BYTE_UNITS = new long[] { 
        1024L * 1024L * 1024L * 1024L,// tebibyte
        1024L * 1024L * 1024L // gibibyte
            ,1024L * 1024L // mebibyte
            ,1024L // kibibytes
            ,1L //bytes
        };
    static final String [] BYTE_UNIT_NAMES = new String [] { "TB", "GB", "MB", "KB", "bytes"};
    
    public static int toInt(long l) {
        int i = (int)l;
        // Narrowing and then widening back reveals overflow. For example, 3000000000L becomes a
        // negative int and no longer equals the input.
        if ((long)i != l) { // safe int cast check
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return i;
    }
    
    public static String formatDuration(final int secs) {

        String hms = "0:00";


        // For example, 3725 seconds gives 1:02:05 and 125 seconds gives 2:05. Zero or negative
        // input keeps 0:00.
        if (secs >= (60 * 60))
            hms = String.format("%d:%02d:%02d", secs / (60 * 60),
                    (secs % (60 * 60)) / 60, (secs % 60));
        else if (secs > 0)
            hms = String.format("%d:%02d", secs / 60, (secs % 60));

        return hms;
    }
    
    public static String formatPercent(int portion, int total) {
        // Dividing as double keeps fractions, so 1 of 3 gives 33%. A zero total yields NaN or
        // Infinity rather than an exception.
        return String.format("%.0f%%", (double)portion / total * 100.0);
    }
    
    public static String formatBytesWithTotal(Context context, long current, long total, String format) {
        String[] units = BYTE_UNIT_NAMES;
        if (context != null) {
            final Resources res = context.getResources();
            if (res != null) {
                try {
                    units = res.getStringArray(R.array.bytesizes);
                    if (units == null || units.length < BYTE_UNITS.length) {
                        units = BYTE_UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    units = BYTE_UNIT_NAMES;
                }
            }
        }
        // Fall back to the built-in unit names
        if (units == null || units.length < BYTE_UNITS.length) {
            units = BYTE_UNIT_NAMES;
        }
        {
            // Use the largest unit the total reaches
            final double ttl = total;
            // The unit comes from total, and current is scaled by that same unit. For example,
            // current 1048576 with total 2147483648 uses GB and passes 0.0009765625, 2.0 and
            // units[1].
            for (int i = 0, len = BYTE_UNITS.length; i < len; ++i) {
                final double scaledTotal = ttl / BYTE_UNITS[i];
                if (scaledTotal >= 1) {
                    return String.format(format, (double)current/BYTE_UNITS[i], scaledTotal, units[i]);
                }
            }
        }
        // Reached only when total is below 1, such as zero or negative.
        return "0 of <unknown> bytes";
    }
    
    public static String formatBytes(Context context, long size, String format) {
        String[] units = BYTE_UNIT_NAMES;
        if (context != null) {
            final Resources res = context.getResources();
            if (res != null) {
                try {
                    units = res.getStringArray(R.array.bytesizes);
                    if (units == null || units.length < BYTE_UNITS.length) {
                        units = BYTE_UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    units = BYTE_UNIT_NAMES;
                }
            }
        }
        // Fall back to the built-in unit names
        if (units == null || units.length < BYTE_UNITS.length) {
            units = BYTE_UNIT_NAMES;
        }
        {
            // Use the largest unit the size reaches
            final double sz = size;
            // For example, 1536 bytes fails TB, GB and MB and gives 1.5 with units[3]. The format
            // must take a double and then a string.
            for (int i = 0, len = BYTE_UNITS.length; i < len; ++i) {
                final double s = sz / BYTE_UNITS[i];
                if (s >= 1) {
                    return String.format(format, s, units[i]);
                }
            }
        }
        return "<unknown> bytes";
    }
    
    /**
     * Integer division drops the remainder, so 1999 ms shows as 0:01.
     */
    public static String formatDurationMillis(int millis) {
    	return formatDuration(millis/1000);
    }
}
