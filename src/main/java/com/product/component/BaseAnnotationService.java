package com.product.component;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.model.AbstractEntityBean;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the annotation plugins that a component service runs on every row it reads or writes.
 * Rows are maps (JSON objects) or beans; field access goes through onValueGet/onValueSet.
 */
public abstract class BaseAnnotationService<A extends Annotation> {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	protected Logger logger = LoggerFactory.getLogger(getClass());

	private final Class<A> annotationClass;

	public BaseAnnotationService(Class<A> annotationClass) {
		this.annotationClass = annotationClass;
	}

	public Class<A> getAnnotationClass() {
		return annotationClass;
	}

	/**
	 * Runs the plugin on a row (or a list of rows) for the given operation; throwing rejects the operation.
	 */
	public abstract void onAction(ServiceSession session, Object targetObject, OperationFlag flag, Class<?> beanClass) throws Exception;

	/**
	 * A map's entry or a bean's field (superclasses included); null when absent.
	 */
	@SuppressWarnings("rawtypes")
	public Object onValueGet(Object targetObject, String fieldname) {
		if (targetObject == null || fieldname == null) {
			return null;
		}
		if (targetObject instanceof Map) {
			return ((Map) targetObject).get(fieldname);
		}
		Field field = AbstractEntityBean.fetchDeclaredField(targetObject.getClass(), fieldname);
		if (field == null) {
			return null;
		}
		try {
			return field.get(targetObject);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Puts into a map, or sets a bean's field with the value cast to the field's type. A bean without
	 * the field is left as it is.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
		if (targetObject == null || fieldname == null) {
			return;
		}
		if (targetObject instanceof Map) {
			((Map) targetObject).put(fieldname, fieldValue);
			return;
		}
		Field field = AbstractEntityBean.fetchDeclaredField(targetObject.getClass(), fieldname);
		if (field == null) {
			return;
		}
		try {
			field.set(targetObject, TypeUtils.cast(fieldValue, field.getGenericType(), ParserConfig.getGlobalInstance()));
		} catch (IllegalAccessException e) {
			printStack(logger, getClass().getSimpleName(), e, "写入字段" + fieldname + "发生异常");
		}
	}

	public void printStack(Logger logger, String tag, String message) {
		logger.warn("[{}]{}", tag, message);
	}

	public void printStack(Logger logger, String tag, Exception e, String message) {
		logger.error("[" + tag + "]" + message, e);
	}

	/**
	 * Appends the template to out with every {field} replaced by the target's value of that field
	 * (an absent or null value gives an empty text).
	 */
	public void onMessageParse(StringBuffer out, String messageTemplate, Object targetObject) {
		Matcher matcher = PLACEHOLDER.matcher(messageTemplate);
		while (matcher.find()) {
			Object value = onValueGet(targetObject, matcher.group(1).trim());
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
		}
		matcher.appendTail(out);
	}
}
