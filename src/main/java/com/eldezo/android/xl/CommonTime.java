/*
 * Immutable millisecond timestamp that is ordered by its value. valueOf accepts either digits or
 * the FORMAT text, and dateAndTimeShort writes FORMAT in the default time zone.
 */
package com.eldezo.android.xl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A point in time, read from and written as the message stamp text ("yyyy-MM-dd HH:mm:ss", or epoch milliseconds). */
public class CommonTime implements Comparable<CommonTime> {
    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final long millis;

    public CommonTime() {
        this(System.currentTimeMillis());
    }

    public CommonTime(long millis) {
        this.millis = millis;
    }

    public static CommonTime valueOf(String stamp) {
        if (stamp == null) {
            // A null stamp becomes time 0, as does an unparseable stamp below, so callers always
            // get an object back.
            return new CommonTime(0L);
        }
        stamp = stamp.trim();
        // A run of ten or more digits is read as epoch milliseconds; shorter digit runs go to the
        // date parser.
        if (stamp.matches("\\d{10,}")) {
            return new CommonTime(Long.parseLong(stamp));
        }
        try {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe.
            return new CommonTime(new SimpleDateFormat(FORMAT, Locale.US).parse(stamp).getTime());
        } catch (ParseException e) {
            return new CommonTime(0L);
        }
    }

    public String dateAndTimeShort() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(millis));
    }

    @Override
    public int compareTo(CommonTime other) {
        // Compares values rather than subtracting them, so long differences cannot overflow the
        // int result.
        return millis < other.millis ? -1 : (millis == other.millis ? 0 : 1);
    }
}
