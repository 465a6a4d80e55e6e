/*
 * Generic result holder pairing a code and a value with a success flag and the last error text.
 */
package com.product.model;

/**
 * 带结果码、结果值和错误信息的返回对象
 */
public class ExpertReponse<A, B> {
	private A code;
	private B value;
	/**
	 * Stays false until setSuccessful(true) is called.
	 */
	private boolean successful;
	private String lastError;

	public A getCode() {
		return code;
	}

	public void setCode(A code) {
		this.code = code;
	}

	public B getValue() {
		return value;
	}

	public void setValue(B value) {
		this.value = value;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * 记录错误，同时标记为失败
	 */
	public void setError(String error) {
		this.lastError = error;
		// setError always clears the flag, but a later setSuccessful(true) can set it again.
		this.successful = false;
	}
}
