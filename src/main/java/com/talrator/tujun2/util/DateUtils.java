package com.talrator.tujun2.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formatting. Server times are text in "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String longToDateFormat(long millis, String format) {
        return Date2Str(new Date(millis), format);
    }

    /**
     * The day as sent to the server, e.g. "2024-03-07".
     */
    public static String longToDateFormat1(long millis) {
        return longToDateFormat(millis, "yyyy-MM-dd");
    }

    /**
     * The short day label, e.g. "24/3/7", the same form as a day picked by hand.
     */
    public static String longToDateFormat2(long millis) {
        return longToDateFormat(millis, "yy/M/d");
    }

    public static String Date2Str(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * Re-formats a date text; the text is returned unchanged when it does not match inFormat.
     */
    public static String DateStr1ToDateStr2(String dateStr, String inFormat, String outFormat) {
        if (dateStr == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(inFormat, Locale.getDefault()).parse(dateStr);
            return Date2Str(date, outFormat);
        } catch (ParseException e) {
            return dateStr;
        }
    }

    /**
     * "2024-03-07 08:15:42" gives "08:15".
     */
    public static String strToHourAndMinStr1(String dateStr) {
        return DateStr1ToDateStr2(dateStr, SERVER_FORMAT, "HH:mm");
    }

    /**
     * The day part of a server time: "2024-03-07 08:15:42" gives "2024-03-07".
     */
    public static String subsplitDate(String dateStr) {
        if (dateStr == null) {
            return "";
        }
        String s = dateStr.trim();
        int space = s.indexOf(' ');
        return space < 0 ? s : s.substring(0, space);
    }

    /**
     * A server time in milliseconds, or 0 when it cannot be read.
     */
    public static long DateStr2Long(String dateStr) {
        if (dateStr == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.getDefault()).parse(dateStr).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A duration in milliseconds as minutes and seconds, e.g. 65000 gives "01:05".
     */
    public static String longToMinStrAndSecond(long millis) {
        long totalSeconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
