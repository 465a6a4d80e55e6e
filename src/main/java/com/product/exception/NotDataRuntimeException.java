/*
 * Unchecked exception for the no-data case; it holds only an optional message and has no error
 * code.
 */
package com.product.exception;

/**
 * 没有数据（服务返回 10003 或查询无结果）
 */
public class NotDataRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotDataRuntimeException() {
		super();
	}

	public NotDataRuntimeException(String message) {
		super(message);
	}
}
