// Stand-in for com.shiji.core.util.ExceptionHandlerUtils of a library that is not served.
package com.shiji.core.util;

/**
 * 异常信息转为面向用户的提示
 */
public class ExceptionHandlerUtils {
	private static final String GENERIC_MESSAGE = "系统发生异常，请联系管理员查找原因！";

	/**
	 * 最内层异常的信息；没有异常或没有信息时为通用提示
	 */
	public static String getFriendlyErrorMessage(Throwable rootCause) {
		if (rootCause == null) {
			return GENERIC_MESSAGE;
		}
		Throwable inner = rootCause;
		while (inner.getCause() != null && inner.getCause() != inner) {
			inner = inner.getCause();
		}
		return inner.getMessage() == null ? GENERIC_MESSAGE : inner.getMessage();
	}
}
