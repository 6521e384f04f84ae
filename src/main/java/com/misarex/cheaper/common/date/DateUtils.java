/*
 * Formats the current time and parses time strings, always with the Chinese locale.
 */
package com.misarex.cheaper.common.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具，时间格式 "yyyy-MM-dd HH:mm"
 */
public class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * 当前时间，例如 "2024-05-01 08:30"
     */
    public static String getCurrentDate() {
        return date2String(PATTERN);
    }

    /**
     * "yyyy-MM-dd HH:mm" 转毫秒，格式不对返回 0
     */
    public static long getStringToDate(String time) {
        try {
            // A new formatter is built per call, so no SimpleDateFormat instance is shared between
            // threads. The result is epoch milliseconds read in the device's default time zone.
            return new SimpleDateFormat(PATTERN, Locale.CHINA).parse(time).getTime();
        } catch (ParseException e) {
            // 0 marks unparseable text. A null time throws NullPointerException instead of
            // reaching this branch.
            return 0;
        }
    }

    /**
     * 按给定格式输出当前时间
     */
    public static String date2String(String pattern) {
        // pattern must be a valid SimpleDateFormat pattern, or the constructor throws
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }
}
