/*
 * Keeps the ApplicationContext that Spring hands to setApplicationContext in a static field, so
 * static code can fetch beans, properties and the active profile. It also keeps a session and
 * paging values per thread. The bean and environment getters dereference the context directly and
 * fail before it is set, while getEnvironmentVar and getActiveProfile fall back instead.
 * Thread-local values stay on a thread until removed, so a pooled thread carries them into its
 * next use.
 */
package com.product.util;

import com.product.model.ServiceSession;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring 上下文、配置、当前请求及线程会话的取用入口
 */
@Component
public class SpringContext implements ApplicationContextAware {
	/**
	 * Static so the static getters can reach it; null until Spring calls setApplicationContext.
	 */
	private static ApplicationContext context;

	// 当前线程的会话与分页值
	private static final ThreadLocal<ServiceSession> SESSION = new ThreadLocal<>();
	private static final ThreadLocal<Integer> PAGE_NO = new ThreadLocal<>();
	private static final ThreadLocal<Integer> PAGE_SIZE = new ThreadLocal<>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static <T> T getBean(String name, Class<T> type) {
		return context.getBean(name, type);
	}

	public static Environment getEnvironment() {
		return context.getEnvironment();
	}

	/**
	 * Spring 配置项的值，未配置（或上下文尚未就绪）时为 null
	 */
	public static String getEnvironmentVar(String key) {
		return context == null ? null : context.getEnvironment().getProperty(key);
	}

	/**
	 * 第一个激活的 profile，没有时为 default profile（不为 null）
	 */
	public static String getActiveProfile() {
		// Before the context exists, "default" is returned rather than failing.
		if (context == null) {
			return "default";
		}
		Environment environment = context.getEnvironment();
		String[] profiles = environment.getActiveProfiles();
		// With no active profile the default profiles are used; e.g. active {"dev","test"} gives
		// "dev", while no active profile and default {"default"} gives "default".
		if (profiles.length == 0) {
			profiles = environment.getDefaultProfiles();
		}
		return profiles.length == 0 ? "default" : profiles[0];
	}

	/**
	 * 当前 HTTP 请求，不在请求中时为 null
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// On a thread with no bound request the holder returns null, the instanceof check fails
		// and null is returned.
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}

	public static void putSession(ServiceSession session) {
		SESSION.set(session);
	}

	public static ServiceSession getSession() {
		return SESSION.get();
	}

	public static void removePageno() {
		PAGE_NO.remove();
	}

	public static void removePageSize() {
		PAGE_SIZE.remove();
	}
}
