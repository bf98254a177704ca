/*
 * Formats epoch milliseconds as English dates with an ordinal day, month first or day first, in
 * the device's default time zone.
 */
package com.st.stlifeaugmented.router;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {
    private static String ordinalSuffix(final int day) {
        // 11 to 13 take th even though they end in 1 to 3, so 12 gives 12th while 22 gives 22nd
        // through day % 10.
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public static String formatMonthFirst(long time) {
        //Created a Calendar instance and set timeInMillis in it
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The day and its suffix enter the pattern as a quoted literal, so day 3 in March renders
        // as Mar 3rd, then the year.
        return new SimpleDateFormat("MMM '" + day + DateFormatter.ordinalSuffix(day) + "', yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    public static String formatDayFirst(long time) {
        //Created a Calendar instance and set timeInMillis in it
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Same literal day, placed first with commas after it and after the month, for example
        // 3rd, Mar, then the year.
        return new SimpleDateFormat("'" + day + DateFormatter.ordinalSuffix(day) + "', MMM, yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

}
