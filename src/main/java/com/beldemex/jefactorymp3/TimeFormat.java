/*
 * Works in whole seconds with integer arithmetic; Locale.US keeps the digits ASCII whatever the
 * device's language.
 */
package com.beldemex.jefactorymp3;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 75000 as "1:15". Times of an
 * hour or more get an hour field, as "1:02:03".
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int millis)
    {
        // Negative times count as 0, and division truncates, so 1999 ms shows as "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
