/*
 * Resolves messages by code and language. The static entry goes to whichever instance last
 * received a MessageSource, or to an empty instance before that. Without a MessageSource or a
 * code, the default message is formatted with the args directly. Otherwise the lookup and its
 * fallback are left to the MessageSource.
 */
package com.product.language;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

/**
 * 国际化信息：按信息代码从资源文件（BaseConfiger 的 messageSource）取信息，args 填入 {0}、{1}…；
 * 代码不存在时使用默认信息
 */
public class MessageSourceHelper {
	// 最近一个装配了 MessageSource 的实例
	private static volatile MessageSourceHelper defaultHelper = new MessageSourceHelper();

	private MessageSource messageSource;

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
		// Each call replaces the shared default, so for all static callers the most recently
		// configured helper wins.
		defaultHelper = this;
	}

	public static MessageSourceHelper getDefault() {
		return defaultHelper;
	}

	public static String getMessageWithDefault(String code, String defaultMessage, String lang, Object[] args) {
		return getDefault().getMessage(code, defaultMessage, lang, args);
	}

	public String getMessage(String code, String defaultMessage, String lang, Object[] args) {
		Locale locale = toLocale(lang);
		if (messageSource == null || code == null) {
			// For example, the default "min {0}" with args [5] gives "min 5"; without args the
			// text is returned unformatted.
			return (args == null || args.length == 0 || defaultMessage == null) ? defaultMessage
					: new MessageFormat(defaultMessage, locale).format(args);
		}
		// A code missing from the resources falls back to defaultMessage, filled with the same
		// args.
		return messageSource.getMessage(code, args, defaultMessage, locale);
	}

	// lang 形如 zh_CN、zh-CN、en；为空或不可识别时取当前线程的 Locale
	private static Locale toLocale(String lang) {
		if (StringUtils.hasText(lang)) {
			try {
				Locale locale = StringUtils.parseLocale(lang.trim());
				if (locale != null) {
					return locale;
				}
			} catch (IllegalArgumentException e) {
				// 不可识别的语言代码
			}
		}
		return LocaleContextHolder.getLocale();
	}
}
