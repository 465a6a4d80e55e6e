/*
 * Tests CloudService.sendPost against a local JDK HttpServer whose URL is registered in CloudUrl
 * under a key, and also tests the run-mode setter and RunModeEnum lookups. The server takes the
 * path as the method name and answers returncode 10003 for stock.none, 50000 for stock.bad and 0
 * otherwise. It echoes the query string and the body's sku in data, so the test can see which URL
 * and payload sendPost produced.
 */
package com.product.cloudrest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** CloudService.sendPost to a local HTTP server registered in CloudUrl. */
@SpringBootTest(classes = com.example.ExampleApplication.class)
class CloudServiceTest {
	static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back when the URL is registered.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String method = ex.getRequestURI().getPath().substring(1);
			JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The first test expects 10003 to surface as NotDataRuntimeException and 50000 as
			// ServiceRuntimeException.
			String code = method.equals("stock.none") ? "10003" : method.equals("stock.bad") ? "50000" : "0";
			JSONObject answer = new JSONObject();
			answer.put("returncode", code);
			answer.put("data", JSON.parseObject("{\"query\":\"" + ex.getRequestURI().getQuery() + "\",\"sku\":\"" + body.getString("sku") + "\"}"));
			byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
			// The length is sent up front because the body is already complete; closing the
			// exchange ends the response.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		// sendPost fills the {method} and {token} placeholders, so the path names the called
		// method and the query carries the session token.
		CloudUrl.add("cloudtest.request.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/{method}?token={token}");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void sendPostAnswersTheResponseOrThrowsByReturncode() {
		JSONObject params = JSON.parseObject("{\"sku\":\"S1\"}");
		ServiceResponse resp = CloudService.sendPost("cloudtest.request.url", "stock.get", CloudService.defaultSession(), params);
		assertThat(resp.getReturncode()).isEqualTo("0");
		// The echoed data shows the body carried sku S1 and the default session's token was
		// YOUR_TOKEN.
		assertThat(JSON.toJSONString(resp.getData())).contains("\"sku\":\"S1\"", "token=YOUR_TOKEN");

		assertThatThrownBy(() -> CloudService.sendPost("cloudtest.request.url", "stock.none", CloudService.defaultSession(), params))
				.isInstanceOf(NotDataRuntimeException.class);
		assertThatThrownBy(() -> CloudService.sendPost("cloudtest.request.url", "stock.bad", CloudService.defaultSession(), params))
				.isInstanceOf(ServiceRuntimeException.class).hasMessageStartingWith("调用[cloudtest]服务失败了");
		// A key never registered in CloudUrl fails with a message naming that key.
		assertThatThrownBy(() -> CloudService.sendPost("unknown.request.url", "stock.get", CloudService.defaultSession(), params))
				.hasMessageContaining("调用服务URL空[unknown.request.url];");
	}

	@Test
	void runModeIsSetOnceByName() {
		// The test expects the second call to change nothing: the mode keeps the first value set,
		// LOCAL.
		CloudService.setRunMode("local");
		CloudService.setRunMode("cloud");
		assertThat(CloudService.getRunMode()).isEqualTo(RunModeEnum.LOCAL);
		// Codes map as 1 cloud, 2 local, 3 offline; export renders "[code]name", and an unknown
		// code such as 9 throws with the enum name and code in the message.
		assertThat(RunModeEnum.instance("3")).isEqualTo(RunModeEnum.OFFLINE);
		assertThat(RunModeEnum.export("1")).isEqualTo(RunModeEnum.CLOUD.export()).isEqualTo("[1]云服务");
		assertThat(RunModeEnum.chinese("2")).isEqualTo("本地服务");
		assertThatThrownBy(() -> RunModeEnum.instance("9")).isInstanceOf(ServiceRuntimeException.class)
				.hasMessage("ENUM ERROR[RunModeEnum:9]");
	}
}
