/*
 * Formats and parses java.util.Date values with SimpleDateFormat patterns for date-time, date,
 * time and day bounds. The day-bound patterns hold a literal 00:00:00 or 23:59:59, so they print
 * the date with a fixed time. SimpleDateFormat is not thread-safe, so each method here locks the
 * formatter it uses. The now methods format the current time through the same path. Parse failures
 * are printed and rethrown as ServiceRuntimeException.
 */
package com.product.util;

import com.product.exception.ServiceRuntimeException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date format 处理
 *
 */
public class DateTimeFormatUtil {


    private DateTimeFormatUtil() {
    }

    /**
     * Date 转换yyyy-MM-dd HH:mm:ss
     */
    public static final SimpleDateFormat standstandardDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date 转换yyyy-MM-dd
     */
    public static final SimpleDateFormat standstandardDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Date 转换HH:mm:ss
     */
    public static final SimpleDateFormat standstandardTimeFormat = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Date 转换yyyy-MM-dd 00:00:00
     */
    public static final SimpleDateFormat dayStartDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    /**
     * Date 转换yyyy-MM-dd 23:59:59
     */
    public static final SimpleDateFormat dayEndDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

    /**
     * 一天对应的毫秒数
     */
    public static final Long ONEDAYMS = 24 * 60 * 60 * 1000l;


    /**
     * now转string
     *
     */
    public static String nowToDateTime() {
        // Gives the current moment as yyyy-MM-dd HH:mm:ss text.
        return toDateTime(new Date());
    }

    /**
     * Date转string
     */
    public static String toDateTime(Date dateTime) {
        return toDateTime(dateTime, standstandardDateTimeFormat);
    }

    /**
     * Date转string 自定义format
     */
    public static String toDateTime(Date dateTime, DateFormat dateFormat) {
        // A null date formats to an empty string instead of throwing. A format is not thread-safe,
        // so the shared ones are used by one thread at a time.
        synchronized (dateFormat) {
            return dateTime == null ? "" : dateFormat.format(dateTime);
        }
    }


    /**
     * now转string
     *
     */
    public static String nowToDate() {
        return toDate(new Date());
    }

    /**
     * Date转string
     */
    public static String toDate(Date dateTime) {
        // Uses the shared yyyy-MM-dd formatter under its lock.
        return  toDateTime(dateTime, standstandardDateFormat);
    }

    /**
     * now转string
     *
     */
    public static String nowToTime() {
        return toTime(new Date());
    }

    /**
     * Date转string
     */
    public static String toTime(Date dateTime) {
        // Uses the shared HH:mm:ss formatter, so only the time of day is kept.
        return toDateTime(dateTime, standstandardTimeFormat);
    }


    /**
     * Date转string 自定义pattern
     */
    public static String format(Date date,String format) {
        // Builds a fresh formatter on each call, so the lock in toDateTime never competes with
        // other threads. A pattern SimpleDateFormat cannot read makes the constructor throw.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return toDateTime(date,dateFormat);
    }
    
    public static Date parseDate(String dateTime) {
    	try {
    		// Accepts only yyyy-MM-dd HH:mm:ss text, and holds the same lock that formatting with
    		// this shared instance uses.
    		synchronized (standstandardDateTimeFormat) {
    			return standstandardDateTimeFormat.parse(dateTime);
    		}
		} catch (ParseException e) {
			// The stack trace goes to standard error, then a ServiceRuntimeException with a fixed
			// message replaces the ParseException without carrying it as the cause.
			e.printStackTrace();
			throw new ServiceRuntimeException("时间转换出错");
		}
    }
    
    
    public static Date parse(String date,SimpleDateFormat dateFormat) {
    	try {
    		// Locks the caller's formatter, so one of the shared formatters is guarded here just
    		// as in the formatting methods.
    		synchronized (dateFormat) {
    			return dateFormat.parse(date);
    		}
		} catch (ParseException e) {
			e.printStackTrace();
			throw new ServiceRuntimeException("时间转换出错");
		}
    }

}
