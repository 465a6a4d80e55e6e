/*
 * Keeps three counters per method name in a concurrent map. onIncrementMethod runs when a call
 * starts, and onDecrementMethod runs when it ends, updates the running count and total time and
 * logs them at debug level. The two calls must be paired per invocation, or the running count
 * drifts.
 */
package com.product.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 方法级计数：进行中的调用数、调用次数、累计耗时
 */
public class StatisticUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(StatisticUtils.class);

	// method -> {进行中, 调用次数, 累计耗时(ms)}
	private static final Map<String, AtomicLong[]> COUNTERS = new ConcurrentHashMap<>();

	private static AtomicLong[] counters(String method) {
		// String.valueOf turns a null method into the key "null", since ConcurrentHashMap rejects
		// null keys; computeIfAbsent creates the counters once per name.
		return COUNTERS.computeIfAbsent(String.valueOf(method),
				k -> new AtomicLong[] { new AtomicLong(), new AtomicLong(), new AtomicLong() });
	}

	public static void onIncrementMethod(String method, long startTimeMillis) {
		AtomicLong[] c = counters(method);
		c[0].incrementAndGet();
		c[1].incrementAndGet();
	}

	public static void onDecrementMethod(String method, long elapsedMillis) {
		AtomicLong[] c = counters(method);
		// E.g. with two calls started and 60 ms already totalled, one ending after 40 ms logs
		// running 1, calls 2, total 100ms.
		long running = c[0].decrementAndGet();
		long total = c[2].addAndGet(elapsedMillis);
		LOGGER.debug("method:{} running:{} calls:{} elapsed:{}ms total:{}ms", method, running, c[1].get(),
				elapsedMillis, total);
	}
}
