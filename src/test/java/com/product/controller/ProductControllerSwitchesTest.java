/*
 * Drives the web entries with the exception-stack, AOP-trace and cross-timezone switches on and
 * StatisticUtils at debug. Console output is captured so the trace and counter lines can be
 * checked. With the stack switch on, the missing-file error returns its raw message. Each call is
 * traced and the call counter logged. A client time zone passed as timeZone is applied to the
 * database connection and the session, and a connection is reset to the server's zone when none is
 * given.
 */
package com.product.controller;

import static com.product.controller.ProductControllerTest.call;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.example.ExampleApplication;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The web entries with exception.stack.enabled, aop.trace.enable and db.cross_timezone.enabled on.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {"exception.stack.enabled=true",
		"aop.trace.enable=true", "db.cross_timezone.enabled=true", "logging.level.com.product.util.StatisticUtils=debug"})
@AutoConfigureMockMvc
@Import(WebProbe.Config.class)
@ExtendWith(OutputCaptureExtension.class)
class ProductControllerSwitchesTest {
	@Autowired
	MockMvc mvc;

	@Test
	void stackSwitchAnswersTheRawMessage() throws Exception {
		// No file part is sent. With the stack switch on, the answer keeps the raw message naming
		// 'file', which the default settings hide.
		JSONObject answer = call(mvc, multipart("/uidesign/readMetaData"));
		assertThat(answer.getString("returncode")).isEqualTo("10000");
		assertThat(answer.getString("data")).contains("'file'");
	}

	@Test
	void traceIsPrintedAndCountersMove(CapturedOutput output) throws Exception {
		// Two /rest calls and one /action call each write a counter line, so at least two lines
		// can be compared.
		for (int i = 0; i < 2; i++) {
			assertThat(call(mvc, post("/rest").param("method", "exampleItemService.onQuery").param("param", "{\"code\":\"-\"}"))
					.getString("returncode")).isEqualTo("0");
		}
		assertThat(call(mvc, post("/action").param("method", "exampleItemService.onQuery").param("params", "{}"))
				.getString("returncode")).isEqualTo("0");
		assertThat(output).contains("trace:{\"ProductReflect.executeClassMethod.session\"", "\"context.moduleCode\":\"null\"");
		// Two successive matches must differ by exactly 1, which shows the calls counter rising
		// once per call. "running:0" means no call is in flight when the line is logged.
		Matcher calls = Pattern.compile("method:exampleItemService.onQuery running:0 calls:(\\d+)").matcher(output);
		assertThat(calls.find()).isTrue();
		long first = Long.parseLong(calls.group(1));
		assertThat(calls.find()).isTrue();
		assertThat(Long.parseLong(calls.group(1))).isEqualTo(first + 1);
	}

	@Test
	void clientTimeZoneReachesConnectionAndSession() throws Exception {
		// more unknown zones (to Java, to the database) than the pool has connections: each is refused, and none keeps a connection
		for (int i = 0; i < 11; i++) {
			// "Mars/Olympus" is not a Java zone id, so it fails before reaching the database.
			assertThat(call(mvc, post("/rest").param("method", "webProbe.zone").param("timeZone", "Mars/Olympus")).getString("data"))
					.contains("Unknown time-zone ID: Mars/Olympus");
			// "Pacific/Kiritimati" is valid to Java, but the database refuses its +14:00 offset.
			assertThat(call(mvc, post("/rest").param("method", "webProbe.zone").param("timeZone", "Pacific/Kiritimati")).getString("data"))
					.contains("Unknown or incorrect time zone: '+14:00'");
		}
		// The offset is computed at run time because New York's offset changes with daylight
		// saving time.
		String offset = ZonedDateTime.now(ZoneId.of("America/New_York")).getOffset().getId();
		JSONObject rest = call(mvc, post("/rest").param("method", "webProbe.zone").param("timeZone", "America/New_York"));
		// The connection reports the numeric offset, while the session keeps the zone name.
		assertThat(rest.getString("db")).isEqualTo(offset);
		assertThat(rest.getString("session")).isEqualTo("America/New_York");
		JSONObject action = call(mvc, post("/action").param("method", "webProbe.zone").param("timeZone", "Asia/Kolkata"));
		// Kolkata has no daylight saving time, so its offset is always +05:30.
		assertThat(action.getString("db")).isEqualTo("+05:30");
		assertThat(action.getString("session")).isEqualTo("Asia/Kolkata");
		// without a zone the connection is back on the server's own
		JSONObject none = call(mvc, post("/rest").param("method", "webProbe.zone"));
		assertThat(none.getString("db")).isEqualTo(none.getString("server"));
	}
}
