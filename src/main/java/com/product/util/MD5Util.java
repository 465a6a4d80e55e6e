/*
 * Computes the MD5 digest of a string's UTF-8 bytes as lowercase hex, through one shared instance
 * that holds no state.
 */
package com.product.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 摘要（UTF-8 字节，32 位小写十六进制）
 */
public class MD5Util {
	private static final MD5Util INSTANCE = new MD5Util();

	public static MD5Util getInstance() {
		return INSTANCE;
	}

	public String md5(String text) {
		// A null text fails with a NullPointerException at getBytes.
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
