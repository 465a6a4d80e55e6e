/*
 * Checks that TimeZoneUtil.getTimeZoneOffSet formats a zone's current offset as a sign followed by
 * hh:mm, and that setJavaThreadTimeZone applies the zone stored by setCurrentTimeZone to Spring's
 * LocaleContextHolder without changing the JVM default zone.
 */
package com.product.timezone;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class TimeZoneUtilTest {

	@Test
	void offsetsAreSignedHoursAndMinutes() {
		assertThat(TimeZoneUtil.getTimeZoneOffSet("Asia/Shanghai")).isEqualTo("+08:00");
		// A half-hour zone checks that minutes are kept, not rounded to the hour.
		assertThat(TimeZoneUtil.getTimeZoneOffSet("Asia/Kolkata")).isEqualTo("+05:30");
		// daylight saving time moves these by an hour
		assertThat(TimeZoneUtil.getTimeZoneOffSet("America/New_York")).isIn("-05:00", "-04:00");
		assertThat(TimeZoneUtil.getTimeZoneOffSet("America/St_Johns")).isIn("-03:30", "-02:30");

		// the client's zone is the thread's, not the whole JVM's
		TimeZone jvm = TimeZone.getDefault();
		// Pacific/Chatham has a non-whole-hour offset and differs from any usual JVM default, so a
		// leak into the JVM zone would show.
		TimeZoneUtil.setCurrentTimeZone("Pacific/Chatham");
		try {
			TimeZoneUtil.setJavaThreadTimeZone();
			assertThat(LocaleContextHolder.getTimeZone().getID()).isEqualTo("Pacific/Chatham");
			assertThat(TimeZone.getDefault()).isEqualTo(jvm);
		} finally {
			// Resets the JVM zone, the util's thread-local and Spring's locale context, so no zone
			// is left on this test thread.
			TimeZone.setDefault(jvm);
			TimeZoneUtil.timeZoneThreadLocal.remove();
			LocaleContextHolder.resetLocaleContext();
		}
	}
}
