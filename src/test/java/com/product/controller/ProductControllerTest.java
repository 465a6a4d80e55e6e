/*
 * Sends requests to POST /rest, POST /action and the metadata upload under default settings, and
 * checks the JSON answers. The rest and action helpers send enterprise 7101 and the JSON in
 * "param" or "params", adding method and encrypt only when given. example_item rows of that
 * enterprise are deleted before and after each test. The static call helper is also used by the
 * switches test.
 */
package com.product.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.ExampleApplication;
import com.product.util.EncryptUtils;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The web entries of the example program (default settings): POST /rest, POST /action, the upload.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
@Import(WebProbe.Config.class)
@ExtendWith(OutputCaptureExtension.class)
class ProductControllerTest {
	/**
	 * Sent as ent_id; the inserted rows are expected to carry it as entId.
	 */
	static final String ENT = "7101";

	@Autowired
	MockMvc mvc;
	@Autowired
	JdbcTemplate jdbc;

	@BeforeEach
	@AfterEach
	void clean() {
		// Deletes only this enterprise's rows, so other rows in the table are left alone.
		jdbc.update("DELETE FROM example_item WHERE entId = " + ENT);
	}

	static JSONObject call(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
		// Reads the body as UTF-8 and parses it as a JSON object, which every answer checked here
		// is.
		String body = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return JSON.parseObject(body);
	}

	JSONObject rest(String method, String param) throws Exception {
		// /rest names the target as "bean.method" and takes the JSON in "param".
		return call(mvc, post("/rest").param("method", method).param("ent_id", ENT).param("param", param));
	}

	/**
	 * A null method or encrypt leaves the parameter out, which lets the missing-method path be
	 * reached.
	 */
	JSONObject action(String method, String params, String encrypt) throws Exception {
		MockHttpServletRequestBuilder request = post("/action").param("ent_id", ENT).param("params", params);
		if (method != null) {
			request.param("method", method);
		}
		if (encrypt != null) {
			request.param("encrypt", encrypt);
		}
		return call(mvc, request);
	}

	@Test
	void restInsertsAndQueriesRows() throws Exception {
		assertThat(rest("exampleItemService.onInsert", "{\"code\":\"A\",\"name\":\"Apple\"}").getString("returncode")).isEqualTo("0");
		// B names A as its parent, so querying B fills parentName from A's name.
		assertThat(rest("exampleItemService.onInsert", "{\"code\":\"B\",\"name\":\"Banana\",\"parentCode\":\"A\"}")
				.getString("returncode")).isEqualTo("0");

		JSONObject data = rest("exampleItemService.onQuery", "{\"code\":\"B\"}").getJSONObject("data");
		assertThat(data.getLongValue("total_results")).isEqualTo(1);
		JSONObject row = data.getJSONArray("example_item").getJSONObject(0);
		assertThat(row.getString("name")).isEqualTo("Banana");
		assertThat(row.getString("parentName")).isEqualTo("Apple");   // @ReferQuery
		assertThat(row.getLongValue("entId")).isEqualTo(Long.parseLong(ENT));

		JSONObject duplicate = rest("exampleItemService.onInsert", "{\"code\":\"A\",\"name\":\"Again\"}");
		// A second row with the same code is refused with 10000, and the answer's data carries the
		// message.
		assertThat(duplicate.getString("returncode")).isEqualTo("10000");
		assertThat(duplicate.getString("data")).isEqualTo("code A already exists");
	}

	@Test
	void restAnswersErrorsAsJson() throws Exception {
		// Covers a bean name with no method part and a bean that does not exist; both are answered
		// with 10000 and a message.
		for (String method : new String[] {"exampleItemService", "noSuchBean.onQuery"}) {
			JSONObject answer = rest(method, "{}");
			assertThat(answer.getString("returncode")).as(method).isEqualTo("10000");
			assertThat(answer.getString("data")).as(method).isNotEmpty();
		}
	}

	@Test
	void actionRunsDecryptsAndAnswersCodes() throws Exception {
		String item = "{\"code\":\"C\",\"name\":\"Cherry\"}";
		// With encrypt "1", the params arrive encoded by EncryptUtils.encoder and the insert must
		// still succeed.
		assertThat(action("exampleItemService.onInsert", EncryptUtils.encoder(item), "1").getString("returncode")).isEqualTo("0");
		JSONObject data = action("exampleItemService.onQuery", "{\"code\":\"C\"}", null).getJSONObject("data");
		assertThat(data.getJSONArray("example_item").getJSONObject(0).getString("name")).isEqualTo("Cherry");

		// On /action, a missing method gives 50005 and a method with no dot gives 50009. A
		// ServiceRuntimeException keeps its own code, 50013, with its text as data. An unknown
		// bean gives 10000.
		assertThat(action(null, "{}", null).getString("returncode")).isEqualTo("50005");
		assertThat(action("exampleItemService", "{}", null).getString("returncode")).isEqualTo("50009");
		JSONObject failed = action("webProbe.fail", "{\"text\":\"no way\"}", null);
		assertThat(failed.getString("returncode")).isEqualTo("50013");
		assertThat(failed.getString("data")).isEqualTo("no way");
		assertThat(action("noSuchBean.onQuery", "{}", null).getString("returncode")).isEqualTo("10000");
	}

	@Test
	void uploadAnswersTheFileTextAndFailuresAreFriendly(CapturedOutput output) throws Exception {
		// The é checks that non-ASCII text survives the upload as UTF-8.
		MockMultipartFile file = new MockMultipartFile("file", "meta.txt", "text/plain", "héllo\nworld".getBytes("UTF-8"));
		String text = mvc.perform(multipart("/uidesign/readMetaData").file(file)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// Each line, the last one included, comes back followed by the platform line separator.
		assertThat(text).isEqualTo("héllo" + System.lineSeparator() + "world" + System.lineSeparator());

		// no file: the exception has no cause, so the answer is the generic friendly text
		JSONObject answer = call(mvc, multipart("/uidesign/readMetaData"));
		assertThat(answer.getString("returncode")).isEqualTo("10000");
		assertThat(answer.getString("data")).isNotBlank().doesNotContain("file");
		// and the exception itself is logged
		assertThat(output).contains("MissingServletRequestPartException", "\tat org.springframework");
	}
}
