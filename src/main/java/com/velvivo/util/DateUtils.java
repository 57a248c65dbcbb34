/*
 * Holds two shared date formatters with the same pattern, one in the device's default zone and one
 * in UTC, built once in the static block. Also compares two Calendars by day only.
 */
package com.velvivo.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtils {

    public static DateFormat dateFormatInDefault;
    public static DateFormat dateFormatInUTC;

    static {
        dateFormatInDefault = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        dateFormatInDefault.setTimeZone(TimeZone.getDefault());

        dateFormatInUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        dateFormatInUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Compare two Calender by day only. Ignore comparing on TIME!!
     *
     * @param c1 Calender
     * @param c2 Calender
     */
    public static int isCalendarSame(Calendar c1, Calendar c2) {
        int cYear = c1.get(Calendar.YEAR);
        int cMonth = c1.get(Calendar.MONTH);
        int cDay = c1.get(Calendar.DAY_OF_MONTH);
        int oYear = c2.get(Calendar.YEAR);
        int oMonth = c2.get(Calendar.MONTH);
        int oDay = c2.get(Calendar.DAY_OF_MONTH);
        // Checks year, then month, then day, and returns the first nonzero difference, so the sign
        // orders the days. In the same year, months 3 and 5 give -2. Each field is read in that
        // Calendar's own time zone.
        int yearResult = cYear - oYear;
        if (yearResult != 0)
            return yearResult;
        int monthResult = cMonth - oMonth;
        if (monthResult != 0)
            return monthResult;
        int dayResult = cDay - oDay;
        if (dayResult != 0)
            return dayResult;

        return 0;
    }
}
