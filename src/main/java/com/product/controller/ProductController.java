/*
 * Turns loosely typed request parameters into calls on service beans and returns their results as
 * JSON text. Both entry paths first build a ServiceSession, either from a URL-encoded JSON session
 * string or from separate ent and user fields, and set a time zone for the call. onAction then
 * splits "bean.method", decrypts params through rcm and runs the call through invoker, while
 * onRestService hands the whole call to rcm.executeClassMethod. Each path counts the call on
 * entry, and in finally records elapsed time, optionally prints a trace and clears the time zone,
 * so this cleanup runs on success, early return and failure alike. A nightly job rebuilds the
 * slice index, and a POST endpoint returns an uploaded file as UTF-8 text.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.slice.filter.SliceBase;
import com.product.timezone.TimeZoneUtil;
import com.product.trace.TraceMonitor;
import com.product.util.SpringContext;
import com.product.util.StaticVariable;
import com.product.util.StatisticUtils;
import com.product.util.Utils;
import com.shiji.core.service.InvokerHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

public class ProductController {
	protected static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

	/**
	 * Optional bean, used only when the "aop.trace.enable" setting is "true".
	 */
	@Autowired(required = false)
	private TraceMonitor traceMonitor;

	@Autowired
	HttpServletRequest request;
	@Autowired
	HttpServletResponse response;

	/**
	 * Decrypts params in onAction and runs the entire call in onRestService.
	 */
	@Autowired
	@Qualifier("ServiceMethodReflect")
	protected ProductReflect rcm;

	/**
	 * Runs a "bean.method" component with the decrypted JSON params in onAction.
	 */
	@Autowired
	InvokerHandler invoker;

	@Autowired
	public SliceBase sliceBase;

	/**
	 * When session is empty, the ids come from entId and userId, and Long.parseLong throws
	 * NumberFormatException on non-numeric text. When session is present, it is URL-decoded and
	 * parsed as ServiceSession JSON.
	 */
	private ServiceSession getSession(String method, String session, String versionCode,
									  String entId, String userId, String userName, String locale) {
		ServiceSession serviceSession = new ServiceSession();
		if (StringUtils.isEmpty(session)) {
			if (!StringUtils.isEmpty(entId)) {
				if (!StringUtils.isEmpty(entId)) {
					serviceSession.setEnt_id(Long.parseLong(entId));
				}
			} else {
				// 未传入ent_id时默认为0
				serviceSession.setEnt_id(0L);
				// Default user id of 0, which a non-empty userId below still overrides.
				serviceSession.setUser_id(0L);
			}
			if (!StringUtils.isEmpty(userId)) {
				serviceSession.setUser_id(Long.parseLong(userId));
			}
			serviceSession.setUser_name(userName);
			serviceSession.setLocale(locale);
		} else {
			if (session != null && !session.equals("")) {
				try {
					session = URLDecoder.decode(session, "utf-8");
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("转换Session异常:{}", e.getMessage(), e);
					// If decoding fails, this fallback text is parsed instead, with ent_id and
					// user_id set to 0.
					session = "{'ent_id':0,'user_id':0}";
				}
				serviceSession = JSON.parseObject(session, ServiceSession.class);
			}
		}
		// Published under a fixed key so code reached later through ProductReflect can read the
		// session.
		StaticVariable.put("ProductReflect.executeClassMethod.session", serviceSession);
		return serviceSession;
	}

	/**
	 * 统一请求入口1
	 */
	protected String onAction(String method, String session, String entId, String userId, String userName,
							  String versionCode, String encrypt, String locale, String params) {
		//应用方法级计数功能
		long startTimeMillis = System.currentTimeMillis();
		// Paired with onDecrementMethod in finally, which also runs on the early error returns
		// below.
		StatisticUtils.onIncrementMethod(method, startTimeMillis);

		try {
			ServiceSession contextSession = getSession(method, session, versionCode, entId, userId, userName, locale);
			SpringContext.putSession(contextSession);
			// 清空上次请求遗留的pageNo和pageSize
			SpringContext.removePageno();
			SpringContext.removePageSize();

			// 设置时区信息
			TimeZoneUtil.initTimeZone(request.getParameter("timeZone"), contextSession);

			String menuCode = request.getParameter("menuCode");
			// Appending "" turns a missing menuCode into the text "null" rather than null.
			StaticVariable.put("context.moduleCode", menuCode + "");

			//获取请求地址
			String requestURL = this.request.getScheme() + "://" + this.request.getServerName() + ":"
					+ this.request.getServerPort() + this.request.getServletPath();
			if (this.request.getQueryString() != null) {
				requestURL = requestURL + "?" + this.request.getQueryString();
			}
			LOGGER.info("请求地址:{} 请求参数:{}", requestURL, params);

			String beanName = null;
			String methodName = null;
			if (!StringUtils.isEmpty(method)) {
				// The split is at the last dot, so "a.b.query" gives bean "a.b" and method
				// "query". No dot, or a dot at index 0 as in ".query", returns error 50009. An
				// empty method returns 50005.
				int index = method.lastIndexOf(".");
				if (index > 0) {
					beanName = method.substring(0, index);
					methodName = method.substring(index + 1);
				} else {
					return JSON.toJSONString(ServiceResponse.buildFailureWithErrCode(contextSession, "50009"));
				}
			} else {
				return JSON.toJSONString(ServiceResponse.buildFailureWithErrCode(contextSession, "50005"));
			}

			String component = String.format("%1$s.%2$s", beanName, methodName);
			LOGGER.debug("请求方法为:{}", component);
			//请求参数解密
			JSONObject paramsObject = rcm.decrypt(contextSession, encrypt, params);
			//执行方法
			Object response = invoker.invoke(component, paramsObject);
			//无异常，视为处理成功
			return JSON.toJSONString(Utils.toNormalJSONObject(response));
		} catch (IllegalArgumentException e) {
			// Also catches NumberFormatException from id parsing in getSession. Failures are
			// returned as JSON with a null session, not thrown.
			LOGGER.error(e.getMessage(), e);
			return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", e.getMessage()));
		} catch (ServiceRuntimeException ex) {
			// Keeps the service's own error code and is not logged.
			return JSON.toJSONString(ServiceResponse.buildFailure(null, ex.getCode(), ex.getMessage()));
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
		} finally {
			long endTimeMillis = System.currentTimeMillis();
			long elapsed = endTimeMillis - startTimeMillis;
			//应用方法级计数功能（耗时处理及计数器计数）
			StatisticUtils.onDecrementMethod(method, elapsed);
			//输出Trace信息（依赖开关）
			if ("true".equals(SpringContext.getEnvironment().getProperty("aop.trace.enable"))) {
				traceMonitor.printTrace();
			}
			// Cleared here so the time zone set for this call does not outlast it.
			TimeZoneUtil.removeCurrentTimeZone();
		}
	}

	/**
	 * 统一请求入口2
	 */
	public String onRestService(String method, String session, String ent_id, String user_id, String user_name,
								String locale, String param) {
		// Delegates with encrypt "0". The next overloads add a null versionCode and debugMode "0".
		return this.onRestService(method, session, ent_id, user_id, user_name, locale, "0", param);
	}

	public String onRestService(String method, String session, String ent_id, String user_id, String user_name,
								String locale, String encrypt, String param) {
		return this.onRestService(method, session, null, ent_id, user_id, user_name, locale, encrypt, param, "0");
	}

	public String onRestService(String method, String session, String ent_id, String user_id, String user_name,
								String locale, String encrypt, String param, String debugMode) {
		return this.onRestService(method, session, null, ent_id, user_id, user_name, locale, encrypt, param, debugMode);
	}

	/**
	 * 统一请求入口2
	 */
	public String onRestService(String method, String session, String versionCode, String ent_id, String user_id,
								String user_name, String locale, String encrypt, String param, String debugMode) {
		//应用方法级计数功能
		long startTimeMillis = System.currentTimeMillis();
		StatisticUtils.onIncrementMethod(method, startTimeMillis);
		LOGGER.debug(String.format(
				"---->method=%1$s session=%2$s param=%3$s ent_id=%4$s user_id=%5$s user_name=%6$s locale=%7$s encrypt=%8$s",
				method + "", session + "", param + "", ent_id + "", user_id + "", user_name + "", locale + "",
				encrypt + ""));
		try {
			ServiceSession contextSession = getSession(method, session, versionCode, ent_id, user_id, user_name, locale);

			// 设置时区信息
			TimeZoneUtil.initTimeZone(request.getParameter("timeZone"), contextSession);

			// Re-serialized so executeClassMethod and the "requestSession" attribute both get
			// JSON, even when the session was built from separate fields.
			session = JSON.toJSONString(contextSession);
			SpringContext.getRequest().setAttribute("requestSession", session);
			Object retdata = rcm.executeClassMethod(method, versionCode, session, param, encrypt);
			// null becomes "", a String result is returned unquoted, and any other object is
			// converted to JSON.
			if (retdata == null) {
				return "";
			} else if (retdata instanceof String) {
				return (String) retdata;
			} else {
				return JSON.toJSONString(Utils.toNormalJSONObject(retdata));
			}
		} catch (InvocationTargetException e) {
			// Unlike onAction, errors here are rethrown as RuntimeException. An
			// IllegalArgumentException or ServiceRuntimeException inside the reflective call gives
			// its own message. Any other cause gives the last exception message of the wrapper.
			LOGGER.error(e.getMessage(), e.getTargetException());
			Throwable targetException = e.getTargetException();
			String errorMessage = "系统发生异常，请联系管理员查找原因！";
			if (targetException instanceof IllegalArgumentException) {
				errorMessage = targetException.getMessage();
			} else if (targetException instanceof ServiceRuntimeException) {
				errorMessage = targetException.getMessage();
			} else {
				errorMessage = Utils.getLastExceptionMessage(e);
			}
			throw new RuntimeException(errorMessage, targetException);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			String errorMessage = Utils.getLastExceptionMessage(ex);
			throw new RuntimeException(errorMessage, ex);
		} finally {
			long endTimeMillis = System.currentTimeMillis();
			long elapsed = endTimeMillis - startTimeMillis;
			//应用方法级计数功能（耗时处理及计数器计数）
			StatisticUtils.onDecrementMethod(method, elapsed);
			//输出Trace信息（依赖开关）
			if ("true".equals(SpringContext.getEnvironmentVar("aop.trace.enable"))) {
				traceMonitor.printTrace();
			}
			TimeZoneUtil.removeCurrentTimeZone();
		}
	}

	// 刷新切片索引
	@Scheduled(cron = "0 01 01 * * ?")
	public void onRefreshSliceReader() {
		// The cron fields (second 0, minute 01, hour 01, every day) run this at 01:01:00 daily.
		LOGGER.info("onRefreshSliceReader------begin");
		sliceBase.init();
		LOGGER.info("onRefreshSliceReader------end");
	}

	@RequestMapping(value = {"/uidesign/readMetaData"}, method = {RequestMethod.POST})
	public String onService(
			@RequestParam(value = "method", required = false) String method,
			@RequestParam(value = "session", required = false) String session,
			@RequestParam(value = "param", required = false) String param,
			@RequestParam(name = "file", required = true) MultipartFile file) throws Exception {

		// Streams are declared outside try so finally can close whichever of them were opened.
		InputStream is = null;
		InputStreamReader isReader = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();

		try {
			is = file.getInputStream();

			// 采用UTF8 读取文件
			isReader = new InputStreamReader(is, StandardCharsets.UTF_8);
			br = new BufferedReader(isReader);
			String changeLine = System.getProperty("line.separator");

			// 循环读取，并追加到字符串
			String line;
			while ((line = br.readLine()) != null) {
				// Each line gets the platform separator appended, so CRLF or LF input comes out
				// with the platform separator. The result ends with one even when the file does
				// not, and an empty file yields "".
				sb.append(line).append(changeLine);
			}

		} catch (Exception e) {
			// The exception is printed and then rethrown unchanged to the caller.
			e.printStackTrace();
			throw e;
		} finally {
			// The streams are closed outermost first. Closing br also closes the reader and stream
			// beneath it, so the later closes act on streams that are already closed.
			if (null != br) {
				br.close();
			}
			if (null != isReader) {
				isReader.close();
			}
			if (null != is) {
				is.close();
			}
		}
		return sb.toString();
	}
}
