/*
 * Runs a service method named as "bean.method" by reflection. The text before the last dot is a
 * Spring bean name, and the text after it names a public method taking (ServiceSession,
 * JSONObject). invoke uses the current thread's session and rethrows the method's own exception.
 * executeClassMethod parses the session from JSON, decrypts the parameters when asked and lets
 * InvocationTargetException through. Both paths end in invokeMethod.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceSession;
import com.product.util.EncryptUtils;
import com.product.util.SpringContext;
import com.shiji.core.service.InvokerHandler;
import com.shiji.core.util.I18nUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.util.StringUtils;

/**
 * 服务方法反射调用: "bean.method" 指向 Spring bean 的 public method(ServiceSession, JSONObject)。
 * 同一个 bean("ServiceMethodReflect") 服务 ProductController 的两个入口。
 */
public class ProductReflect implements InvokerHandler {

	/**
	 * 请求参数解密: encrypt 为 "1" 时参数经 EncryptUtils.encoder 加密过，先解密；否则为明文 JSON。
	 */
	public JSONObject decrypt(ServiceSession session, String encrypt, String params) {
		// Decoding runs only for encrypt "1" with non-empty params, so "1" with empty params just
		// yields an empty object.
		String text = "1".equals(encrypt) && !StringUtils.isEmpty(params) ? EncryptUtils.decoder(params) : params;
		JSONObject paramsObject = StringUtils.isEmpty(text) ? null : JSON.parseObject(text);
		// Empty input gives an empty JSONObject rather than null, so the called method always
		// receives an object.
		return paramsObject == null ? new JSONObject() : paramsObject;
	}

	/**
	 * 入口2: 按会话 JSON 与(可能加密的)参数执行方法。方法自身的异常以 InvocationTargetException 抛出。
	 */
	public Object executeClassMethod(String method, String versionCode, String session, String param, String encrypt)
			throws Exception {
		// Without session JSON, a blank ServiceSession is used, with ent_id and user_id at 0.
		ServiceSession serviceSession = StringUtils.isEmpty(session) ? new ServiceSession()
				: JSON.parseObject(session, ServiceSession.class);
		return invokeMethod(method, serviceSession, decrypt(serviceSession, encrypt, param));
	}

	/**
	 * 入口1: 以当前线程的会话执行方法。方法自身的异常原样抛出，以便调用方按类型处理。
	 */
	@Override
	public Object invoke(String component, JSONObject params) throws Exception {
		try {
			return invokeMethod(component, SpringContext.getSession(), params);
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof Exception) {
				throw (Exception) e.getTargetException();
			}
			// A thrown Error is not an Exception, so it stays wrapped in the
			// InvocationTargetException.
			throw e;
		}
	}

	private Object invokeMethod(String component, ServiceSession session, JSONObject params) throws Exception {
		// The split uses the last dot, so "a.b.c" means bean "a.b" and method "c". An index of 0
		// or less rejects null, dot-free names and names starting with a dot.
		int index = component == null ? -1 : component.lastIndexOf(".");
		if (index <= 0) {
			throw new ServiceRuntimeException("50009", I18nUtil.getMessage("50009"));
		}
		Object bean = SpringContext.getBean(component.substring(0, index), Object.class);
		// getMethod sees only public methods, inherited ones included. If no such method exists,
		// NoSuchMethodException propagates.
		Method method = bean.getClass().getMethod(component.substring(index + 1), ServiceSession.class, JSONObject.class);
		return method.invoke(bean, session, params);
	}
}
