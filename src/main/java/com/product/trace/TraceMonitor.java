/*
 * Writes the current thread's trace values, as the JSON text that StaticVariable.get() builds, to
 * the info log; it keeps no state of its own.
 */
package com.product.trace;

import com.product.util.StaticVariable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 输出当前线程的跟踪信息（aop.trace.enable=true 时每个请求结束时调用）
 */
@Component
public class TraceMonitor {
	private static final Logger LOGGER = LoggerFactory.getLogger(TraceMonitor.class);

	public void printTrace() {
		LOGGER.info("trace:{}", StaticVariable.get());
	}
}
