/*
 * Builds SimpleDateFormat instances in two flavours: fixed US locale for API exchange, with either
 * the device zone or UTC, and the device locale in a caller-chosen zone for display. Callers are
 * expected to keep each instance on one thread or make a fresh one per use.
 */
package app.nav;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates date formats. Each call returns a new instance, because DateFormat is not thread-safe.
 */
public final class DateFormats {

    private DateFormats() {
    }

    /**
     * For dates exchanged with the API: US locale (ASCII digits whatever the device language), the
     * device's time zone.
     */
    public static DateFormat createDateFormat(String pattern) {
        // Locale.US fixes the digits and month names, so text written here parses back on any
        // device; with no zone set, the device's default zone applies.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /**
     * For date-times exchanged with the API, which are in UTC.
     */
    public static DateFormat createUtcDateFormat(String pattern) {
        DateFormat format = createDateFormat(pattern);
        // Only the zone differs from createDateFormat: the same pattern reads "12:00" as noon UTC,
        // not noon local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * For display: the device locale, in the given zone (a game's or an event's).
     */
    public static DateFormat createDateFormatWithZone(String pattern, TimeZone zone) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(zone);
        return format;
    }
}
