/*
 * Formats and parses dates with SimpleDateFormat under Locale.CHINA, using the pattern held in SDF
 * unless a pattern is passed in. A new formatter is built on every call, so no formatter instance
 * is shared between calls. A null date formats as an empty string, and a failed parse prints a
 * stack trace and returns null. It also builds one-hour slot labels such as "09:00 - 10:00".
 */
package com.torravo.framework.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具
 */
public class DateFormatUtil {
    public static String SDF = "yyyy-MM-dd HH:mm:ss";
    public static String SDF_YMDHM = "yyyy-MM-dd HH:mm";

    public static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(SDF, Locale.CHINA).format(date);
    }

    public static String format(Date date, String sdf) {
        return date == null ? "" : new SimpleDateFormat(sdf, Locale.CHINA).format(date);
    }

    public static String format(String date, String sdf) {
        // The input is parsed with SDF, not sdf; sdf is only the output pattern. Input that fails
        // to parse gives "".
        return date == null ? "" : format(parse(date), sdf);
    }
    
    public static String formatNow() {
        return new SimpleDateFormat(SDF, Locale.CHINA).format(new Date());
    }

    public static Date parse(String date){
        return parse(date, SDF);
    }
    
    public static Date parse(String date,String sdf) {
        Date parsed = null;
        try {
            parsed = new SimpleDateFormat(sdf, Locale.CHINA).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * Adds a leading zero to values below 10, so 7 gives "07" and 12 gives "12".
     */
    public static String getFillValue(int value) {
        return value < 10 ? "0" + value : "" + value;
    }

    /**
     * 生成从startHour到24点的每小时时间段
     * @param startHour 24小时制
     * @return 24 -startHour数组
     */
    public static String[] fillTimeRange(int startHour) {
        // startHour must be between 0 and 24: 24 gives an empty array, and anything above 24 gives
        // a negative size, which throws. For example, 21 gives three slots, from "21:00 - 22:00"
        // to "23:00 - 00:00".
        String[] timeRanges = new String[24 - startHour];
        for (int i = startHour; i < 24; i++) {
            timeRanges[i - startHour] = getTimeRange(i);
        }
        return timeRanges;
    }
    
    /**
     * 获取时间范围形式的范围
     * @param hour 24小时制
     * @return 形如"09:00 - 10:00"的时间段
     */
    public static String getTimeRange(int hour) {
        StringBuilder sb = new StringBuilder();
        // Hour 23 is handled on its own so the end wraps to 00:00 rather than 24:00; for example,
        // 9 goes through the other branch and gives "09:00 - 10:00".
        if (hour == 23) {
            sb.append("23:00 - 00:00");
        } else {
            sb.append(hour >= 10 ? hour : "0" + hour).append(":00 - ").append(hour + 1 >= 10 ? (hour+1) : "0" + (hour + 1)).append(":00");
        }
        return sb.toString();
    }
}
