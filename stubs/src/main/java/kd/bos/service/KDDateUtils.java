/* Stand-in for the platform: date arithmetic and parsing, in the default time zone. */
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** The first day (00:00) of the month that is offset months from this one. */
    public static Date getTheMonthStart(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, offset);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The last day (00:00) of the month that is offset months from this one. */
    public static Date getTheMonthEnd(int offset) {
        Calendar c = Calendar.getInstance();
        c.setTime(getTheMonthStart(offset + 1));
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** Parses "yyyy-MM-dd"; text that is no date gives an IllegalArgumentException. */
    public static Date parseDate(String text) {
        return parse(text, "yyyy-MM-dd");
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (or a plain date). */
    public static Date parseDateTime(String text) {
        return parse(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
