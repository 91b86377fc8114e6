/*
 * Parses dates strictly, gives the first and last instants of a month from a day string, and
 * builds weekly period labels for new-product forecasts. Month bounds go through parseMonth, which
 * keeps only year and month before the strict parse, and the Calendar work uses the default time
 * zone.
 */
package kd.ai.ids.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 日期工具
 */
public final class DateUtils {

    /**
     * 新品预测的期间数：自首次铺货日期起按周划分的周数
     */
    private static final int NEW_PRODUCT_PREDICT_PERIODS = 12;

    /**
     * Pattern used both to parse the first distribution date and to format the weekly labels.
     */
    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * 按格式严格解析日期，字符串为空或不合格式时返回 null
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty() || pattern == null) {
            return null;
        }
        // A new SimpleDateFormat is made per call because instances are not thread-safe;
        // non-lenient parsing rejects impossible dates such as "2024-02-30".
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日期所在月的第一天 0 点；日期为 "yyyy-MM-dd" 或 "yy-MM-dd"（只取年月），无法解析时返回 null
     */
    public static Date beginOfMonth(String day) {
        Date date = parseMonth(day);
        if (date == null) {
            return null;
        }
        // Uses the default time zone and locale, so the returned instant depends on the server
        // settings.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * 日期所在月的最后一天 23:59:59.999；日期为 "yyyy-MM-dd" 或 "yy-MM-dd"（只取年月），无法解析时返回 null
     */
    public static Date endOfMonth(String day) {
        Date date = parseMonth(day);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum follows the month's real length, e.g. 29 for February 2024.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 新品预测的期间标签：自首次铺货日期（yyyy-MM-dd）起连续 12 周，
     * 每周为 "开始日~结束日"，如 "2024-03-04~2024-03-10"；日期为空或无法解析时返回空列表
     */
    public static List<String> getNewProductPredictPeriodList(String firstDistributionDate) {
        Date start = parseDate(firstDistributionDate, DAY_PATTERN);
        if (start == null) {
            return Collections.emptyList();
        }
        // Each week is six days after its start, and the next week starts one day later; from
        // 2024-03-04 the twelfth label is "2024-05-20~2024-05-26".
        SimpleDateFormat format = new SimpleDateFormat(DAY_PATTERN);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        List<String> periods = new ArrayList<>(NEW_PRODUCT_PREDICT_PERIODS);
        for (int i = 0; i < NEW_PRODUCT_PREDICT_PERIODS; i++) {
            String begin = format.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            String end = format.format(calendar.getTime());
            periods.add(begin + "~" + end);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return periods;
    }

    /**
     * 日期的年月（年份为四位时按 yyyy-MM，否则按 yy-MM），日不参与解析
     */
    private static Date parseMonth(String day) {
        // Text up to the second dash is kept, so "2024-03-15" parses "2024-03" with yyyy-MM and
        // "24-03-15" parses "24-03" with yy-MM; text without a dash is tried whole with yy-MM.
        if (day == null) {
            return null;
        }
        String text = day.trim();
        int dash = text.indexOf('-');
        int second = dash < 0 ? -1 : text.indexOf('-', dash + 1);
        String month = second < 0 ? text : text.substring(0, second);
        return parseDate(month, dash == 4 ? "yyyy-MM" : "yy-MM");
    }

    /**
     * 把日历的时刻清为当天 0 点（时、分、秒、毫秒置 0）
     */
    public static void clearTime(Calendar calendar) {
        // Leaves the date fields as they are and sets only the time of day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
