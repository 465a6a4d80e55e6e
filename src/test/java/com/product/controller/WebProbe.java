/*
 * Registers a "webProbe" service bean for the web tests through its nested Config, which those
 * tests bring in with @Import. zone reports the connection's session time zone, the server's
 * global zone and the session's time zone, so tests can see whether a client zone was applied.
 * fail throws a ServiceRuntimeException with code 50013 and the "text" parameter.
 */
package com.product.controller;

import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceSession;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A service bean for the web tests ("webProbe"): the connection's time zone with the server's and the session's,
 * and a ServiceRuntimeException.
 */
public class WebProbe {
	private final JdbcTemplate jdbcTemplate;

	public WebProbe(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public JSONObject zone(ServiceSession session, JSONObject params) {
		JSONObject answer = new JSONObject();
		// "@@session.time_zone" is the zone set on this connection, while "@@global.time_zone" is
		// the server default.
		answer.put("db", jdbcTemplate.queryForObject("SELECT @@session.time_zone", String.class));
		answer.put("server", jdbcTemplate.queryForObject("SELECT @@global.time_zone", String.class));
		answer.put("session", session.getTimeZone());
		return answer;
	}

	public JSONObject fail(ServiceSession session, JSONObject params) {
		throw new ServiceRuntimeException("50013", params.getString("text"));
	}

	@TestConfiguration
	static class Config {
		@Bean
		WebProbe webProbe(JdbcTemplate jdbcTemplate) {
			return new WebProbe(jdbcTemplate);
		}
	}
}
