/*
 * Checks that DateTimeFormatUtil turns text into Date and back in its fixed layouts, and that text
 * not matching a layout raises ServiceRuntimeException. It also checks that the shared formats
 * give correct answers when eight threads parse and format at the same time. Each thread
 * round-trips its own distinct timestamp, so any mix-up between threads shows up as a mismatch.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.product.exception.ServiceRuntimeException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DateTimeFormatUtilTest {

	@Test
	void datesFormatAndParseAndBadTextIsRefused() throws Exception {
		Date date = DateTimeFormatUtil.parseDate("2024-02-03 14:05:06");
		assertThat(DateTimeFormatUtil.toDateTime(date)).isEqualTo("2024-02-03 14:05:06");
		assertThat(DateTimeFormatUtil.toDate(date)).isEqualTo("2024-02-03");
		assertThat(DateTimeFormatUtil.toTime(date)).isEqualTo("14:05:06");
		assertThat(DateTimeFormatUtil.format(date, "yyyyMMddHHmm")).isEqualTo("202402031405");
		// A null date formats to the empty string instead of throwing.
		assertThat(DateTimeFormatUtil.toDateTime(null)).isEmpty();
		// Parsing a date alone with the date-only format gives midnight, the same instant as the
		// full text ending in 00:00:00.
		assertThat(DateTimeFormatUtil.parse("2024-02-03", DateTimeFormatUtil.standstandardDateFormat))
				.isEqualTo(DateTimeFormatUtil.parseDate("2024-02-03 00:00:00"));
		// Slashes do not match the dash layout, and the parse failure comes out wrapped with this
		// fixed message.
		assertThatThrownBy(() -> DateTimeFormatUtil.parseDate("2024/02/03"))
				.isInstanceOf(ServiceRuntimeException.class).hasMessage("时间转换出错");
		assertThatThrownBy(() -> DateTimeFormatUtil.parse("today", DateTimeFormatUtil.standstandardDateFormat))
				.isInstanceOf(ServiceRuntimeException.class);
		assertThat(LocalDateFormatterUtil.toDateTime(LocalDateTime.of(2024, 2, 3, 14, 5, 6))).isEqualTo("2024-02-03 14:05:06");

		// the shared formats under threads that parse and format at the same time
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<String>> answers = new ArrayList<>();
			for (int t = 1; t <= 8; t++) {
				// For t = 3 this gives "2024-03-03 13:05:06", so each thread works on a different
				// day and hour.
				String text = String.format("2024-03-%02d 1%d:05:06", t, t);
				answers.add(pool.submit(() -> {
					String back = text;
					// The loop stops at the first round trip that differs, so a wrong result is
					// kept and returned instead of being overwritten.
					for (int i = 0; i < 2000 && back.equals(text); i++) {
						back = DateTimeFormatUtil.toDateTime(DateTimeFormatUtil.parseDate(text));
					}
					// Neither timestamp contains "=", so splitting on it below always yields
					// exactly the result and the expected text.
					return back + "=" + text;
				}));
			}
			for (Future<String> answer : answers) {
				String[] pair = answer.get().split("=");
				assertThat(pair[0]).isEqualTo(pair[1]);
			}
		} finally {
			// By this point every future has been awaited, unless an assertion failed first.
			pool.shutdown();
		}
	}
}
