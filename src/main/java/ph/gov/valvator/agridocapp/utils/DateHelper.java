/*
 * Static helpers that get the current date, count whole days between dates and format calendars as
 * text.
 */
package ph.gov.valvator.agridocapp.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers. Texts use the "MM/dd/yyyy" form of the date pickers.
 */
public class DateHelper {

    public static Date currentDate() {
        return new Date();
    }

    /**
     * Whole days from one date to the other.
     */
    public static long diffInDays(Date from, Date to) {
        // toDays truncates toward zero: 47 hours give 1, and a to earlier than from gives a
        // negative count.
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    public static long diffInDays(Date from) {
        return diffInDays(from, currentDate());
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String calToString(Calendar calendar) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    public static String calToDateTimeString(Calendar calendar) {
        // hh is the 12-hour clock, with a giving the AM/PM marker.
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(calendar.getTime());
    }
}
