/*
 * Checked business error that carries a code next to its message.
 */
package com.product.exception;

import java.text.MessageFormat;

/**
 * 业务异常（受检），带错误码；message 中的 {0}、{1}… 由 args 填充
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String code;

	public ServiceException(String code, String message, Object... args) {
		// Formatting runs only when args are given, so braces in a plain message stay as typed.
		// For example, "field {0}" with "id" becomes "field id".
		super(args == null || args.length == 0 || message == null ? message : MessageFormat.format(message, args));
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
