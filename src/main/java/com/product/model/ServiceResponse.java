/*
 * Response envelope built by static factories: returncode "0" for success, otherwise the error
 * code, with the data or the error message in data.
 */
package com.product.model;

import com.product.language.MessageSourceHelper;

/**
 * 服务应答：returncode "0" 表示成功，data 为结果；失败时 data 为错误信息
 */
public class ServiceResponse {
	private String returncode;
	private Object data;

	public ServiceResponse() {
	}

	private ServiceResponse(String returncode, Object data) {
		this.returncode = returncode;
		this.data = data;
	}

	public static ServiceResponse buildSuccess(Object data) {
		return new ServiceResponse("0", data);
	}

	public static ServiceResponse buildFailure(ServiceSession session, String code, String message) {
		// The message, not a data object, goes into data, so callers tell failures apart by the
		// returncode.
		return new ServiceResponse(code, message);
	}

	/**
	 * 失败应答，信息按错误码从资源文件取得（args 填入 {0}、{1}…），未配置的错误码以错误码本身为信息
	 */
	public static ServiceResponse buildFailureWithErrCode(ServiceSession session, String errCode, Object... args) {
		// A null session or locale leaves the language to MessageSourceHelper, which then uses the
		// thread's Locale.
		String locale = session == null ? null : session.getLocale();
		// The code doubles as the default text. For example, an unconfigured "10005" produces the
		// data "10005".
		String message = MessageSourceHelper.getMessageWithDefault(errCode, errCode, locale, args);
		return buildFailure(session, errCode, message);
	}

	public String getReturncode() {
		return returncode;
	}

	public void setReturncode(String returncode) {
		this.returncode = returncode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
