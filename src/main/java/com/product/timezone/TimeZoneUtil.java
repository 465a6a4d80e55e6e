/*
 * Keeps a client time-zone id per thread, so the database session zone and Spring's per-thread
 * time zone can follow it. initTimeZone fills the slot when the cross-timezone property is "true",
 * getTimeZoneOffSet turns an id into a "+HH:MM" string for the database, setJavaThreadTimeZone
 * copies the id into LocaleContextHolder, and removeCurrentTimeZone clears the slot.
 */
package com.product.timezone;

import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

/**
 * 用线程变量保存当前客户端时区，供数据源设置数据库时区以及 Java 代码设置默认时区使用。
 * 仅在配置 db.cross_timezone.enabled=true 时初始化和清除。
 *
 */
public class TimeZoneUtil {
	private static final Logger log = LoggerFactory.getLogger(TimeZoneUtil.class);
	/**
	 * Each thread sees its own value, and on pooled threads it stays until removed, so a later
	 * request on the same thread inherits it.
	 */
	public static ThreadLocal<String> timeZoneThreadLocal = new ThreadLocal<String>();

	/**
	 * 把客户端时区存入当前线程变量，并赋值给当前会话的 timeZone 字段
	 *
	 * @param curTimeZone
	 *            客户端传入的时区
	 * @param contextSession
	 *            当前会话
	 */
	public static void initTimeZone(String curTimeZone, ServiceSession contextSession) {
		// Only the exact string "true" enables this, so a missing property or "TRUE" skips
		// everything.
		if ("true".equals(SpringContext.getEnvironment().getProperty("db.cross_timezone.enabled"))) {
			log.info("### 客户端当前时区:{}", curTimeZone);
			// An empty zone is only logged, and any value the thread already holds is left in
			// place.
			if (StringUtils.isEmpty(curTimeZone)) {
				log.error("【Serious】当前HTTP URL中未设置时区参数timeZone!");
			} else {
				// 【1】设置当前线程变量 current TimeZone
				TimeZoneUtil.setCurrentTimeZone(curTimeZone);
				// 【2】赋值给当前session的时区字段
				contextSession.setTimeZone(curTimeZone);

			}
		}
	}

	public static void setCurrentTimeZone(String curtimeZone) {
		timeZoneThreadLocal.set(curtimeZone);
	}

	public static String getCurrentTimeZone() {
		return timeZoneThreadLocal.get();
	}

	/**
	 * 清除当前线程变量中的时区
	 */
	public static void removeCurrentTimeZone() {
		if ("true".equals(SpringContext.getEnvironment().getProperty("db.cross_timezone.enabled"))) {
			timeZoneThreadLocal.remove();
		}
	}

	/**
	 * 根据时区ID计算当前与UTC时区的偏移量，格式如 "+08:00"，用于设置数据库的 time_zone。
	 */
	public static String getTimeZoneOffSet(String curtimeZone) {
		// Throws DateTimeException for an unknown id.
		ZoneId zoneId = ZoneId.of(curtimeZone);
		ZonedDateTime now = ZonedDateTime.now(zoneId);
		// The offset is taken for the current instant, so daylight saving changes the result
		// during the year.
		long offsetMillis = now.getOffset().getTotalSeconds() * 1000;
		// Example: 19800 s gives 19800000 ms, 5 hours and 330 % 60 = 30 minutes, so "+05:30";
		// -12600 s gives -3 and -30, printed as "-03:30".
		int offsetHours = (int) ((offsetMillis / 3600000) % 24);// 小时
		int offsetMinutes = (int) ((offsetMillis / 60000) % 60);// 分钟
		String formattedOffset = String.format("%s%02d:%02d", offsetHours >= 0 ? "+" : "-", Math.abs(offsetHours),
				Math.abs(offsetMinutes));
		log.info("当前时区:" + curtimeZone + ", 与UTC时区的偏移量：" + formattedOffset);
		return formattedOffset;
	}

	/**
	 * 把线程变量中的时区设置为当前线程的时区（Spring LocaleContextHolder），JVM 默认时区不变
	 */
	public static void setJavaThreadTimeZone() {
		String curtimeZone = TimeZoneUtil.getCurrentTimeZone();
		if (StringUtils.isEmpty(curtimeZone)) {
			log.error("【Serious】从线程变量中获取时区错误!");
		} else {
			// Unknown ids fall back to GMT here instead of throwing.
			TimeZone timeZone = TimeZone.getTimeZone(curtimeZone);
			LocaleContextHolder.setTimeZone(timeZone);
			Date currentDate = new Date();
			String formattedDate = currentDate.toString();
			log.info("设置java线程当前时区(" + curtimeZone + "), 日期：" + formattedDate);
		}
	}

}
