/*
 * Static checks that throw ServiceRuntimeException, or NotDataRuntimeException for missing data,
 * so callers can validate input and service responses in one line.
 */
package com.product.util;

import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;

import org.springframework.util.StringUtils;

/**
 * 断言：不满足时抛出 ServiceRuntimeException
 */
public class ServiceAssert {

	/**
	 * 为 null 或空串时失败
	 */
	public static void notNull(Object value, String message) {
		// Only an empty String counts as empty here, so a blank string such as " " passes, unlike
		// emptyStr.
		if (value == null || (value instanceof String && ((String) value).isEmpty())) {
			throw new ServiceRuntimeException(message);
		}
	}

	/**
	 * 为 null 或只有空白
	 */
	public static boolean emptyStr(String s) {
		return !StringUtils.hasText(s);
	}

	/**
	 * 应答不成功（returncode 不为 "0"）时以其代码和信息失败
	 */
	public static void isSuccess(ServiceResponse resp) {
		if (resp == null) {
			throw new ServiceRuntimeException("no response");
		}
		// A null returncode also fails, since the constant is the receiver of equals; the data
		// becomes the message through String.valueOf, so null data gives "null".
		if (!"0".equals(resp.getReturncode())) {
			throw new ServiceRuntimeException(resp.getReturncode(), String.valueOf(resp.getData()));
		}
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new ServiceRuntimeException(message);
		}
	}

	/**
	 * 没有数据时失败
	 */
	public static void assertNotNull(Object value) {
		if (value == null) {
			throw new NotDataRuntimeException("no data");
		}
	}
}
