// Stand-in for com.shiji.core.util.I18nUtil of a library that is not served; it hands on to MessageSourceHelper.
package com.shiji.core.util;

import com.product.language.MessageSourceHelper;

/**
 * 国际化信息查询：未配置的代码返回代码本身
 */
public class I18nUtil {

	public static String getMessage(String code, Object... args) {
		return getMessage(code, args, null);
	}

	public static String getMessage(String code, Object[] args, String locale) {
		return MessageSourceHelper.getMessageWithDefault(code, code, locale, args);
	}
}
