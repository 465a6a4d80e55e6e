/*
 * Keeps a per-thread, insertion-ordered map of trace values; get() serializes it, e.g. put("a",1)
 * then put("b","x") gives {"a":1,"b":"x"}.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 线程变量：当前请求放入的键值，get() 为其文本（随 SQL 一起输出的跟踪信息）
 */
public class StaticVariable {
	/**
	 * Each thread gets its own map on first access; nothing here clears it, so entries last for
	 * the thread's life.
	 */
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(LinkedHashMap::new);

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	public static String get() {
		return JSON.toJSONString(VALUES.get());
	}
}
