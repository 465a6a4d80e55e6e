package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.product.exception.ServiceRuntimeException;

import java.time.LocalDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateTimeFormatUtilTest {

	@Test
	void datesFormatAndParseAndBadTextIsRefused() {
		Date date = DateTimeFormatUtil.parseDate("2024-02-03 14:05:06");
		assertThat(DateTimeFormatUtil.toDateTime(date)).isEqualTo("2024-02-03 14:05:06");
		assertThat(DateTimeFormatUtil.toDate(date)).isEqualTo("2024-02-03");
		assertThat(DateTimeFormatUtil.toTime(date)).isEqualTo("14:05:06");
		assertThat(DateTimeFormatUtil.format(date, "yyyyMMddHHmm")).isEqualTo("202402031405");
		assertThat(DateTimeFormatUtil.toDateTime(null)).isEmpty();
		assertThat(DateTimeFormatUtil.parse("2024-02-03", DateTimeFormatUtil.standstandardDateFormat))
				.isEqualTo(DateTimeFormatUtil.parseDate("2024-02-03 00:00:00"));
		assertThatThrownBy(() -> DateTimeFormatUtil.parseDate("2024/02/03"))
				.isInstanceOf(ServiceRuntimeException.class).hasMessage("时间转换出错");
		assertThatThrownBy(() -> DateTimeFormatUtil.parse("today", DateTimeFormatUtil.standstandardDateFormat))
				.isInstanceOf(ServiceRuntimeException.class);
		assertThat(LocalDateFormatterUtil.toDateTime(LocalDateTime.of(2024, 2, 3, 14, 5, 6))).isEqualTo("2024-02-03 14:05:06");
	}
}
