/*
 * General helpers: conversion to fastjson's generic structures, and the innermost useful message
 * of an exception chain.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;

/**
 * 通用工具
 */
public class Utils {

	/**
	 * 转为 fastjson 的普通 JSON 结构（JSONObject / JSONArray / 基本值）
	 */
	public static Object toNormalJSONObject(Object object) {
		return JSON.toJSON(object);
	}

	/**
	 * 最内层异常的信息（由内向外第一个非空信息），都没有时为最内层异常的文本
	 */
	public static String getLastExceptionMessage(Throwable e) {
		java.util.List<Throwable> chain = new java.util.ArrayList<>();
		// The contains check stops at a cause cycle, so a self-referencing chain ends instead of
		// looping.
		for (Throwable t = e; t != null && !chain.contains(t); t = t.getCause()) {
			chain.add(t);
		}
		// Walks from the innermost cause outward; e.g. Exception("outer") caused by
		// Exception(null) gives "outer".
		for (int i = chain.size() - 1; i >= 0; i--) {
			if (chain.get(i).getMessage() != null) {
				return chain.get(i).getMessage();
			}
		}
		// Reached only when every message is null; a null e gives null.
		return chain.isEmpty() ? null : chain.get(chain.size() - 1).toString();
	}
}
