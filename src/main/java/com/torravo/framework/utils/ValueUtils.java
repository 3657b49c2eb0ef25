/*
 * Converts loosely typed values into strings, numbers, booleans and display text. The numeric
 * getters strip the currency sign and 'x' before parsing, and fall back to a default on null or
 * bad input. toFixed and getDistance format numbers for display. The time methods parse through
 * DateFormatUtil and compare the date with the current Calendar date to choose a day label, a
 * month-day form or the full pattern. No state is kept between calls.
 */
package com.torravo.framework.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * 接收参数（Object）类型转换工具
 * 
 */
public class ValueUtils {

    /**
     * 获取 value 默认值
     * 
     * @param value
     *            输入
     * @param defaultValue
     *            默认值
     */
    public static <T> T getValue(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String getString(Object value, String defaultValue) {
        return value != null ? value.toString() : defaultValue;
    }

    public static Integer getInt(Object value) {
    	// Null becomes "" through getString, which fails to parse, so the result is 0.
    	return getInt(getString(value),0);
    }

    public static Integer getInt(Object value, int defaultValue) {
    	Integer integer;
    	if(value==null){
    		integer=defaultValue;
    	}else{
    		try {
    			//去掉￥和x
        		String v =value.toString().replaceAll("￥","").replaceAll("x","").trim();
        		// Parsing as a Double and then truncating accepts decimals: "￥12.9" becomes 12.9
        		// and then 12, and "-2.7" becomes -2.
        		Double d =Double.parseDouble(v);
        		integer=d==null?defaultValue:d.intValue();
    		} catch (Exception e) {
    			integer=defaultValue;
    		}
    	}
    	return integer;
    }

    public static Boolean getBoolean(Object value) {
    	return value==null?Boolean.valueOf(false):Boolean.valueOf(value.toString());
    }

    public static Float getFloat(String value) {
    	// Delegates to the Object overload with 0 as the default.
    	return getFloat(value,0F);
    }

    public static Float getFloat(Object value, float defaultValue) {
    	Float f;
    	if(value==null){
    		f=defaultValue;
    	}else{
    		try {
    			//去掉￥和x
    			String v =value.toString().replaceAll("￥","").replaceAll("x","").trim();
    			// Unlike getInt, the fractional part is kept.
    			f =Float.parseFloat(v);
    		} catch (Exception e) {
    			f=defaultValue;
    		}
    	}
    	return f;
    }

    public static String toFixed(Object value) {
        String s = "0.00";
        if(!(value == null || "".equals(value.toString().trim()))) {
            try {
                // Rounds half up to two places, so "3.455" gives "3.46" and "7" gives "7.00". An
                // unparsable value leaves "0.00".
                s = new BigDecimal(value.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            } catch (Exception e) {
            }
        }
        return s;
    }

    public static String getDistance(String distance) {
        try {
            Double result = Double.parseDouble(distance);
            // Values above 1000 are divided by 1000 and shown with one decimal and the larger-unit
            // suffix, so "1500" gives "1.5". Values of 1000 or less are truncated with the
            // smaller-unit suffix, so "800.7" gives "800". Unparsable input is returned unchanged.
            if(result > 1000) {
                result = result / 1000;
                BigDecimal bd = BigDecimal.valueOf(result.doubleValue()).setScale(1, BigDecimal.ROUND_HALF_UP);
                distance = bd + " 千米";
            } else {
                distance = result.intValue() + " 米";
            }
        } catch (Exception e) {
        }
        return distance;
    }
    
    /**
     * MM-dd HH:mm
     * 今天 HH:mm
     * 昨天 HH:mm
     * 明天 HH:mm
     */
    public static String getLocalTime(Object value) {
    	StringBuffer timeBuf = new StringBuffer();
    	if(!(value == null || "".equals(value.toString().trim()))) {
    		Date from = DateFormatUtil.parse(value.toString(), DateFormatUtil.SDF_YMDHM);
    		// A value that fails to parse yields an empty string.
    		if(from == null) {
    			return "";
    		}
			Calendar now = Calendar.getInstance();
			Calendar fromCal = Calendar.getInstance();
			fromCal.setTime(from);
			// Day labels compare only the day of the month inside the same year and month, so
			// relative labels apply only when both dates share a month. Other dates in the same
			// year show MM-dd HH:mm, and other years use the full pattern.
			if(now.get(Calendar.YEAR) == fromCal.get(Calendar.YEAR)) {
				if(now.get(Calendar.MONTH) == fromCal.get(Calendar.MONTH)) {
					// 同年同月
					int nowDay = now.get(Calendar.DAY_OF_MONTH);
					int fromCalDay = fromCal.get(Calendar.DAY_OF_MONTH);
					if(nowDay == fromCalDay) {
						// 同年同月同日
						timeBuf.append("今天 ").append(DateFormatUtil.format(value.toString(), "HH:mm"));
					} else if(nowDay == fromCalDay + 1) {
						// 昨天
						timeBuf.append("昨天 ").append(DateFormatUtil.format(value.toString(), "HH:mm"));
					} else if(nowDay == fromCalDay - 1) {
						// 明天
						timeBuf.append("明天 ").append(DateFormatUtil.format(value.toString(), "HH:mm"));
					} else {
						timeBuf.append(DateFormatUtil.format(value.toString(), "MM-dd HH:mm"));
					}
				} else {
					timeBuf.append(DateFormatUtil.format(value.toString(), "MM-dd HH:mm"));
				}
			} else {
				timeBuf.append(DateFormatUtil.format(value.toString(), DateFormatUtil.SDF_YMDHM));
			}
    	}
		return timeBuf.toString();
    }
    
    /**
     * MM-dd HH:mm ~ HH:mm
     * 
     * 今天 HH:mm ~ HH:mm
     * 昨天 HH:mm ~ HH:mm
     * 明天 HH:mm ~ HH:mm
     */
    public static String getLocalTimeRange(Object begin, Object end, boolean newLine) {
    	// A missing end falls back to the single-value form with a one-hour range; a missing begin
    	// with an end present gives "".
    	String s;
    	if(end == null || "".equals(end.toString().trim())) {
    		s = getLocalTimeRange(begin, newLine);
    	} else if (begin == null || "".equals(begin.toString().trim())) {
    		s = "";
    	} else {
    		StringBuffer timeBuf = new StringBuffer();
    		String timeBegin = begin.toString();
    		// Both dates are parsed with DateFormatUtil.parse without a pattern, unlike
    		// getLocalTime.
    		Date dateBegin = DateFormatUtil.parse(timeBegin);
    		Date dateEnd = DateFormatUtil.parse(end.toString());
    		// A begin or end that fails to parse yields an empty string.
    		if(dateBegin != null && dateEnd != null) {
    			Calendar now = Calendar.getInstance();
    	    	Calendar calBegin = Calendar.getInstance();
    	    	calBegin.setTime(dateBegin);
    	    	Calendar calEnd = Calendar.getInstance();
    	    	calEnd.setTime(dateEnd);
    	    	int nowYear =now.get(Calendar.YEAR);
    	    	int nowMonth =now.get(Calendar.MONTH);
    	    	int nowDay = now.get(Calendar.DAY_OF_MONTH);
    	    	int fromYear =calBegin.get(Calendar.YEAR);
    	    	int fromMonth =calBegin.get(Calendar.MONTH);
    	    	int fromDay = calBegin.get(Calendar.DAY_OF_MONTH);
    	    	if(nowYear == fromYear) {
    	    		if(nowMonth == fromMonth) {
    	    			// 同年同月
    	    			if(nowDay == fromDay) {
    	    				// 同年同月同日
    	    				timeBuf.append("今天").append(newLine?"\n":" ").append(DateFormatUtil.format(timeBegin, "HH:mm"));
    	    			} else if(nowDay == fromDay + 1) {
    	    				// 昨天
    	    				timeBuf.append("昨天").append(newLine?"\n":" ").append(DateFormatUtil.format(timeBegin, "HH:mm"));
    	    			} else if(nowDay == fromDay - 1) {
    	    				// 明天
    	    				timeBuf.append("明天").append(newLine?"\n":" ").append(DateFormatUtil.format(timeBegin, "HH:mm"));
    	    			} else {
    	    				timeBuf.append(DateFormatUtil.format(timeBegin, "MM-dd HH:mm"));
    	    			}
    	    		} else {
    	    			timeBuf.append(DateFormatUtil.format(timeBegin, "MM-dd HH:mm"));
    	    		}
    	    	} else {
    	    		timeBuf.append(DateFormatUtil.format(timeBegin, DateFormatUtil.SDF_YMDHM));
    	    	}
    	    	// The end shows only HH:mm, even when it falls on another day.
    	    	timeBuf.append(" ~ ").append(DateFormatUtil.format(calEnd.getTime(), "HH:mm"));
    		}
    		s = timeBuf.toString();
    	}
    	return s;
    }
    
    /**
     * newLine puts a line break instead of a space between the day label and the time.
     */
    public static String getLocalTimeRange(Object value, boolean newLine) {
    	String s;
    	if(value == null || "".equals(value.toString().trim())) {
    		s = "";
    	} else {
	    	Date date;
	    	StringBuffer timeBuf = new StringBuffer();
	    	date = DateFormatUtil.parse(value.toString());
	    	if(date != null) {
		    	Calendar now = Calendar.getInstance();
		    	Calendar fromCal = Calendar.getInstance();
		    	fromCal.setTime(date);
		    	if(now.get(Calendar.YEAR) == fromCal.get(Calendar.YEAR)) {
		    		if(now.get(Calendar.MONTH) == fromCal.get(Calendar.MONTH)) {
		    			// 同年同月
		    			int nowDay = now.get(Calendar.DAY_OF_MONTH);
		    			int fromCalDay = fromCal.get(Calendar.DAY_OF_MONTH);
		    			if(nowDay == fromCalDay) {
		    				// 同年同月同日
		    				timeBuf.append("今天").append(newLine?"\n":" ").append(DateFormatUtil.format(value.toString(), "HH:mm"));
		    			} else if(nowDay == fromCalDay + 1) {
		    				// 昨天
		    				timeBuf.append("昨天").append(newLine?"\n":" ").append(DateFormatUtil.format(value.toString(), "HH:mm"));
		    			} else if(nowDay == fromCalDay - 1) {
		    				// 明天
		    				timeBuf.append("明天").append(newLine?"\n":" ").append(DateFormatUtil.format(value.toString(), "HH:mm"));
		    			} else {
		    				timeBuf.append(DateFormatUtil.format(value.toString(), "MM-dd HH:mm"));
		    			}
		    		} else {
		    			timeBuf.append(DateFormatUtil.format(value.toString(), "MM-dd HH:mm"));
		    		}
		    	} else {
		    		timeBuf.append(DateFormatUtil.format(value.toString(), DateFormatUtil.SDF_YMDHM));
		    	}
		    	// The end is always one hour after the start: a start of 09:30 gives "~ 10:30",
		    	// and 23:30 gives "~ 00:30".
		    	fromCal.add(Calendar.HOUR_OF_DAY, 1);
		    	timeBuf.append(" ~ ").append(DateFormatUtil.format(fromCal.getTime(), "HH:mm"));
	    	}
	    	s =timeBuf.toString();
    	}
    	return s;
    }

}
