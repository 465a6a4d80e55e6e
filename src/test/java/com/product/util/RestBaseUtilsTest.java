/*
 * Checks RestBaseUtils' GET and POST helpers against a local HTTP server, URL decoding, and the
 * wording of service-discovery errors. The server answers every request with JSON holding the
 * method, path, raw query, content type and body it received. It runs for the whole class on a
 * free port, and the path /fail gets the same echo with status 500.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.HttpServerErrorException;

/** RestBaseUtils against a local HTTP server that echoes what it received. */
@SpringBootTest(classes = com.example.ExampleApplication.class)
class RestBaseUtilsTest {
	static HttpServer server;
	static String base;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			JSONObject echo = new JSONObject();
			echo.put("method", ex.getRequestMethod());
			echo.put("path", ex.getRequestURI().getPath());
			// The raw query is echoed still encoded, so the test can check how many times it was
			// encoded.
			echo.put("query", ex.getRequestURI().getRawQuery());
			echo.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
			echo.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			// A 500 status makes RestTemplate's default error handler throw
			// HttpServerErrorException.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void postsJsonWithSessionVariableAndGetsWithTemplate() {
		JSONObject session = JSON.parseObject("{\"ent_id\":7}");
		// The {session} variable of the URL template is filled from the session object, and the
		// body string is sent with a JSON content type.
		JSONObject echo = JSON.parseObject(RestBaseUtils.onHttpPost(1L, base + "/rest?session={session}", session,
				"{ \"a\" : \"中\" }", String.class));
		assertThat(echo.getString("method")).isEqualTo("POST");
		// the JSON reaches the server encoded twice, which onURLDecoder undoes
		assertThat(RestBaseUtils.onURLDecoder(echo.getString("query"), "UTF-8")).isEqualTo("session={'ent_id':7}");
		assertThat(echo.getString("type")).startsWith("application/json");
		assertThat(JSON.parseObject(echo.getString("body"))).containsEntry("a", "中");

		// The {id} variable is filled from the map, giving the path /item/42; a GET sends an empty
		// body.
		echo = RestBaseUtils.onHttpGet(2L, 1000, 1000, null, base + "/item/{id}", Collections.singletonMap("id", "42"),
				JSONObject.class, null, RestBaseUtilsTest.class);
		assertThat(echo.getString("method")).isEqualTo("GET");
		assertThat(echo.getString("path")).isEqualTo("/item/42");
		assertThat(echo.getString("body")).isEmpty();

		// The shortest POST form throws on the 500 reply instead of returning the body.
		assertThatThrownBy(() -> RestBaseUtils.onHttpPost(base + "/fail", null, "{}", String.class))
				.isInstanceOf(HttpServerErrorException.class);

		// a service address (EFUTURE-/SHIJI-) goes through the container's bean, whose own settings stay
		ClientHttpRequestFactory shared = RestBaseUtils.getRestTemplate().getRequestFactory();
		// The EFUTURE- path segment reaches the server unchanged, and afterwards the shared
		// template still holds the same request factory.
		echo = RestBaseUtils.onHttpGet(3L, 1000, 1000, null, base + "/EFUTURE-STOCK/a", null, JSONObject.class, null, null);
		assertThat(echo.getString("path")).isEqualTo("/EFUTURE-STOCK/a");
		assertThat(RestBaseUtils.getRestTemplate().getRequestFactory()).isSameAs(shared);
	}

	@Test
	void decodesUrlsAndExplainsDiscoveryErrors() {
		// The part after "?" is encoded twice, so "%257B" decodes first to "%7B" and then to "{";
		// double quotes come back as single quotes.
		assertThat(RestBaseUtils.onURLDecoder("a%3Fb%257B%2522k%2522%253A1%252C%2522m%2522%253A2%257D", "UTF-8"))
				.isEqualTo("a?b{'k':1,'m':2}");
		// An unknown charset returns the input unchanged instead of throwing.
		assertThat(RestBaseUtils.onURLDecoder("a%20b", "NO-SUCH-CHARSET")).isEqualTo("a%20b");

		// A load-balancer message becomes a no-available-service message naming the client that
		// follows the last colon.
		assertThat(RestBaseUtils.onErrorDiscovery("库存", "http://x/",
				"com.netflix.client.ClientException: Load balancer does not have available server for client: stock"))
				.isEqualTo("未发现可用的库存服务:stock");
		// A read timeout is reported with the method and URL taken from the message.
		assertThat(RestBaseUtils.onErrorDiscovery("库存", "http://x/", "Read timed out executing POST http://stock/a"))
				.isEqualTo("执行库存远程POST请求【http://stock/a】超时");
		// The service host comes from the URL, and the registry name comes from the message.
		assertThat(RestBaseUtils.onErrorDiscovery("库存", "http://stock-svc/rest/a", "No instances available for eureka1"))
				.isEqualTo("注册中心【eureka1】服务库存【stock-svc】不可用");
		// Unrecognised messages are returned as they are.
		assertThat(RestBaseUtils.onErrorDiscovery("库存", "http://x/", "other")).isEqualTo("other");
	}
}
