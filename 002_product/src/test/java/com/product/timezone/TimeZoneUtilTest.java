package com.product.timezone;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class TimeZoneUtilTest {

	@Test
	void offsetsAreSignedHoursAndMinutes() {
		assertThat(TimeZoneUtil.getTimeZoneOffSet("Asia/Shanghai")).isEqualTo("+08:00");
		assertThat(TimeZoneUtil.getTimeZoneOffSet("Asia/Kolkata")).isEqualTo("+05:30");
		// daylight saving time moves these by an hour
		assertThat(TimeZoneUtil.getTimeZoneOffSet("America/New_York")).isIn("-05:00", "-04:00");
		assertThat(TimeZoneUtil.getTimeZoneOffSet("America/St_Johns")).isIn("-03:30", "-02:30");
	}
}
