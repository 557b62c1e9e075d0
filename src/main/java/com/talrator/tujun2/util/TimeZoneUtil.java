package com.talrator.tujun2.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's time zone as sent to the server.
 */
public class TimeZoneUtil {

    /**
     * The current offset from GMT as text, e.g. "GMT+08:00" or "GMT-03:30".
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        int minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /**
     * Turns a zone text from getCurrentTimeZone into hours: "GMT+08:00" gives "8", "GMT-03:30"
     * gives "-3.5". Text that cannot be read gives "0".
     */
    public static String cmp(String timeZone) {
        if (timeZone == null) {
            return "0";
        }
        String s = timeZone.trim().toUpperCase(Locale.US);
        if (s.startsWith("GMT") || s.startsWith("UTC")) {
            s = s.substring(3);
        }
        if (s.length() == 0) {
            return "0";
        }
        int sign = 1;
        if (s.charAt(0) == '+' || s.charAt(0) == '-') {
            sign = s.charAt(0) == '-' ? -1 : 1;
            s = s.substring(1);
        }
        try {
            int hours;
            int minutes = 0;
            int colon = s.indexOf(':');
            if (colon >= 0) {
                hours = Integer.parseInt(s.substring(0, colon));
                minutes = Integer.parseInt(s.substring(colon + 1));
            } else {
                hours = Integer.parseInt(s);
            }
            int total = sign * (hours * 60 + minutes);
            if (total % 60 == 0) {
                return String.valueOf(total / 60);
            }
            return String.valueOf(total / 60.0);
        } catch (NumberFormatException e) {
            return "0";
        }
    }
}
