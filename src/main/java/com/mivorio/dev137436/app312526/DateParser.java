/*
 * Turns feed date text into Date values, and Date values into the fixed stored string. parse tries
 * three readers in order: the ISO 8601 regex, whose groups parseIso8601 rebuilds into one
 * canonical string; a bare four-digit year; then each RFC 822 pattern after normalizeRfc822Zone.
 * Every reader ends in parseWith, which builds a fresh strict SimpleDateFormat per call, so no
 * formatter is shared between threads. Missing parts default to midnight, zero seconds, zero
 * milliseconds and UTC.
 */
package com.mivorio.dev137436.app312526;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates of feeds and podcasts, and writes the date strings the app stores.
 *
 * Stored dates are ISO 8601 in UTC with milliseconds, for example 2024-03-05T14:07:09.123Z,
 * so that they sort as text (the item queries compare last_update with ">=").
 */
public final class DateParser {
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * ISO 8601 / RFC 3339 (Atom, and the stored format): date, optional time with optional
     * seconds and fraction, optional zone.
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(:\\d{2})?(?:[.,](\\d+))?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * RFC 822 as used by RSS 2.0, with or without the day name and the seconds. When parsing, Z
     * takes numeric zones and zone names such as GMT or EST; "UT" and "Z" are rewritten first,
     * see normalizeRfc822Zone. RSS 2.0 allows two- or four-digit years; yy reads a two-digit
     * year in the century around now and a four-digit year as it is.
     */
    private static final String[] RFC_822_FORMATS = {
            "EEE, d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm Z",
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm Z"
    };

    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    //Holds static methods only
    private DateParser() {}

    /**
     * Parses an RSS (RFC 822), Atom (ISO 8601) or stored date, or a plain year.
     *
     * @param dateString the text to parse, may be null
     * @return the date, or null when the text is null or cannot be read
     */
    public static Date parse(String dateString) {
        if (dateString == null) {
            return null;
        }
        // Surrounding whitespace is dropped first, because the regex checks below use matches(),
        // which must cover the whole text.
        String text = dateString.trim();

        Matcher iso = ISO_8601.matcher(text);
        // ISO is tried first: its regex needs a yyyy-MM-dd start, which RFC 822 text, beginning
        // with a day name or a short day number, never has.
        if (iso.matches()) {
            return parseIso8601(iso);
        }

        // A bare year such as 2024 becomes midnight of 1 January 2024 in UTC.
        if (YEAR.matcher(text).matches()) {
            return parseWith("yyyy", text, TimeZone.getTimeZone("UTC"));
        }

        String rfc822 = normalizeRfc822Zone(text);
        // Formats run from most to least complete and the first that parses wins; when none
        // parses, null is returned.
        for (String format : RFC_822_FORMATS) {
            Date date = parseWith(format, rfc822, TimeZone.getTimeZone("UTC"));
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * @return the current date and time in the stored format, which parse reads back
     */
    public static String getCurrentDateString() {
        return format(new Date());
    }

    /**
     * Formats a date in the stored format.
     *
     * @param date the date
     * @return the stored form of the date
     */
    static String format(Date date) {
        // Milliseconds always take three digits and the zone is fixed at UTC, so the literal Z in
        // the pattern is true; the epoch formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Describes how long before now a date lies, for example "5 minutes ago", "2 hours ago";
     * dates older than a week are shown as a date.
     *
     * @param date the earlier date
     * @param now  the moment to measure from
     * @return the localized text
     */
    public static String getTimeAgo(Date date, Date now) {
        // With MINUTE_IN_MILLIS as the smallest unit, spans under a minute are not given in
        // seconds; date and now must not be null, as getTime() is called on both.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static Date parseIso8601(Matcher iso) {
        // Absent parts are filled so that one pattern fits every input: 2024-03-05 alone becomes
        // 2024-03-05T00:00:00.000+0000, a fraction of 5 becomes 500 ms and one of 123456 becomes
        // 123.
        String time = iso.group(2) == null ? "00:00" : iso.group(2);
        String seconds = iso.group(3) == null ? ":00" : iso.group(3);
        // Milliseconds: the fraction cut or padded to three digits
        String fraction = iso.group(4) == null ? "000" : (iso.group(4) + "00").substring(0, 3);
        String zone = iso.group(5);
        // No zone is read as UTC
        if ((zone == null) || zone.equalsIgnoreCase("Z")) {
            zone = "+0000";
        } else {
            // Zones are brought to the +hhmm form that the Z pattern reads: +05:30 becomes +0530
            // and +05 becomes +0500.
            zone = zone.replace(":", "");
            if (zone.length() == 3) {
                zone += "00";
            }
        }
        // The UTC zone passed here does not decide the result, because this string always carries
        // an explicit offset.
        return parseWith("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                iso.group(1) + "T" + time + seconds + "." + fraction + zone, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Rewrites the RFC 822 zones that SimpleDateFormat does not know ("UT", "Z") as numeric.
     */
    private static String normalizeRfc822Zone(String text) {
        if (text.endsWith(" UT") || text.endsWith(" Z")) {
            // Only the last space-separated token is replaced, so "Tue, 5 Mar 2024 14:07:09 UT"
            // ends in " +0000"; zone names such as GMT pass unchanged.
            return text.substring(0, text.lastIndexOf(' ')) + " +0000";
        }
        return text;
    }

    private static Date parseWith(String pattern, String text, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing rejects out-of-range fields, such as month 13 or 31 February, instead of
        // rolling them into the next month.
        format.setLenient(false);
        format.setTimeZone(timeZone);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
