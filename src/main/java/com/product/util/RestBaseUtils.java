package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestBaseUtils {
	/**
	 * Looks up the container's RestTemplate on every call. onHttpRequest replaces it with a fresh
	 * instance for most URLs.
	 */
	public static RestTemplate getRestTemplate(){
		return SpringContext.getContext().getBean(RestTemplate.class);
	}

	/**
	 * 解码URL
	 * @param remoteURL 编码后的URL
	 * @param chartSet 字符集
	 * @return  返回解码后的URL
	 * */
	public static String onURLDecoder(String remoteURL, String chartSet)
	{
		// Stays as the input if the charset is unknown, so the catch below returns remoteURL
		// unchanged. Malformed escapes throw IllegalArgumentException, which is not caught here.
		String response= remoteURL;
		try {
			response= URLDecoder.decode(remoteURL, chartSet);
			System.out.println(response);
			// Handles escapes still left after one decode pass, as in double-encoded input:
			// "%257B" decodes to "%7B" and then becomes "{". The pattern has no case flag, so only
			// upper-case escapes match.
			Pattern pattern = Pattern.compile("(%7B)|(%22)|(%3A)|(%2C)|(%7D)");
			Matcher matcher = pattern.matcher(response);
			StringBuffer buffer = new StringBuffer();

			while (matcher.find()) {
				if ("%7B".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, "{");
				} else if ("%22".equalsIgnoreCase(matcher.group())) {
					// %22 becomes a single quote, not a double quote.
					matcher.appendReplacement(buffer, "'");
				} else if ("%3A".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, ":");
				} else if ("%2C".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, ",");
				} else if ("%7D".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, "}");
				}
			}
			// Appends the text after the last match; without this the result would be cut off at
			// that match.
			matcher.appendTail(buffer);
			return buffer.toString();
		} catch (UnsupportedEncodingException e) {
			// 字符集不支持时返回原始值
		}
		return response;
	}

	/**
	 * discovery服务错误分析
	 * @param name 内部调用名
	 * @param remoteURL 远程调用名，可能原始值，可能被解码过
	 * @param message 异常信息
	 * @return 根据异常信息，解析返回异常"解决建议"
	 * **/
	public static String onErrorDiscovery(String name, String remoteURL, String message){
		// message must be non-null. A message that fails the full pattern of its branch is
		// returned unchanged.
		if(message.startsWith("com.netflix.client.ClientException"))
		{
			String patternExpr="com.netflix.client.ClientException:\\s+Load\\s+balancer\\s+does\\s+not\\s+have\\s+available\\s+server\\s+for\\s+client:\\s+(?<servicename>.+)";
			Pattern pattern= Pattern.compile(patternExpr);
			Matcher matcher= pattern.matcher(message);
			if(matcher.find())
			{
				return String.format("未发现可用的%1$s服务:%2$s", name, matcher.group("servicename"));
			}
		}
		else if(message.startsWith("Read timed out executing POST"))
		{
			String patternExpr="Read\\s+timed\\s+out\\s+executing\\s+POST\\s*(?<remoteURL>.+)";
			Pattern pattern= Pattern.compile(patternExpr);
			Matcher matcher= pattern.matcher(message);
			if(matcher.find())
			{
				return String.format("执行%1$s远程POST请求【%2$s】超时", name, matcher.group("remoteURL"));
			}
		}
		else if(message.startsWith("java.lang.IllegalStateException") || message.startsWith("No instances available for") )
		{
			System.out.println("run where--->" + message);
			String eurekaServer = "";
			String servicename = "";

			String patternExpr=".*No\\s+instances\\s+available\\s+for\\s*(?<eurekaServer>.+)";
			Pattern pattern = Pattern.compile(patternExpr);
			Matcher matcher = pattern.matcher(message);
			if(matcher.find()) {
				eurekaServer = matcher.group("eurekaServer");

				patternExpr = "http://(?<servicename>.+)(?<URI>.+)";
				pattern = Pattern.compile(patternExpr);
				matcher = pattern.matcher(remoteURL);
				if (matcher.find()) {
					servicename = matcher.group("servicename");
					int position = servicename.indexOf("/");
					if (position > 0)
					{
						servicename = servicename.substring(0, position);
					}
					return String.format("注册中心【%1$s】服务%2$s【%3$s】不可用", eurekaServer, name, servicename);
				}
			}
		}
		return message;
	}

	/**
	 * Post远程URL请求
	 * @param templateURL  http://app-product-jdbc/
	 * @param session
	 * @param value
	 * @param responseType
	 * @param <T>
	 * @param <Y>
	 * @return
	 */
	public static <T, Y> T onHttpPost(String templateURL, Y session, String value, Class<T> responseType) {

		// Uses trace ID 0 and no logger, so no timing log is written.
		return onHttpPost(0L, templateURL, session, value, responseType, null);
	}
	
	/**
	 * Post远程URL请求
	 * @param traceID 追踪ID
	 * @param templateURL  http://app-product-jdbc/
	 * @param session
	 * @param value
	 * @param responseType
	 * @param <T>
	 * @param <Y>
	 * @return
	 */
	public static <T, Y> T onHttpPost(long traceID, String templateURL, Y session, String value, Class<T> responseType) {

		return onHttpPost(traceID, templateURL, session, value, responseType, null);
	}

	/**
	 * @param traceID 追踪ID
	 * @param templateURL  http://app-product-jdbc/
	 * @param session
	 * @param value
	 * @param classLogger 非空时打印日志
	 * @param responseType
	 * @param <X> 日志对象类型
	 * @return
	 */
	public static <T,X,Y> T onHttpPost(long traceID, String templateURL, Y session, String value, Class<T> responseType, Class<X> classLogger) {
		// The session reaches the server only through the URL. Its JSON fills a {session} variable
		// in templateURL and is ignored if there is none.
		Map<String, String> paramsMap = Collections.singletonMap("session", JSON.toJSONString(session));
		return onHttpPost(traceID, templateURL, paramsMap, value, responseType, classLogger);
	}
	
	/**
	 * @param traceID 追踪ID
	 * @param templateURL http://app-product-jdbc/ 
	 * @param paramsMap 参数Map形式
	 * @param value 传递的主体参数，以 application/json; charset=UTF-8 发送
	 * @param responseType
	 * @return
	 */
	public static <T,X> T onHttpPost(long traceID, 
			String templateURL, 
			Map<String,String> paramsMap, 
			String value, 
			Class<T> responseType, Class<X> classLogger)
	{
		// Fixed timeouts of 1000 each and a JSON content type; no callback is passed.
		int connectTimeout = 1000;
		int readTimeout = 1000;
		String mediaType="application/json; charset=UTF-8";
		
		return onHttpPost(traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType, null, classLogger);
	}
	
	/**
	 * POST 远程URL 请求
	 * @param traceID 追踪ID
	 * @param connectTimeout HTTP连接超时时间
	 * @param readTimeout HTTP读取超时读取时间
	 * @param mediaType 媒体类型
	 * @param templateURL http://app-product-jdbc/ 
	 * @param paramsMap  http://domain/{id} 其中{id}将被paramsMap中的key=id中的值填充掉
	 * @param value 传递的主体参数
	 * @param responseType 返回类型
	 * @param callback 
	 * @param classLogger
	 * @param <X> 日志对象类型
	 * @param <T> 返回数据类型
	 * @return 返回远程调用结果
	 */
	public static <T, X> T onHttpPost(long traceID,
		int connectTimeout,
		int readTimeout,
		String mediaType,
		String templateURL,
		Map<String, String> paramsMap,
		String value,
		Class<T> responseType,
		RestCallback callback,
		Class<X> classLogger)
	{
		return onHttpRequest("POST", traceID, connectTimeout, readTimeout, mediaType,
		templateURL, paramsMap, value, responseType, callback, classLogger);
	}

	/**
	 * GET 远程URL 请求
	 * @param traceID 追踪ID
	 * @param connectTimeout HTTP连接超时时间
	 * @param readTimeout HTTP 读取超时读取时间
	 * @param mediaType 媒体类型
	 * @param templateURL http://app-product-jdbc/
	 * @param paramsMap http://domain/{id} 其中{id}将被paramsMap中的key=id中的值填充掉
	 * @param responseType
	 * @param callback
	 * @param classLogger
	 * @param <T>
	 * @param <X>
	 * @return
	 */
	public static <T, X> T onHttpGet(long traceID,
									 int connectTimeout,
									 int readTimeout,
									 String mediaType,
									 String templateURL,
									 Map<String, String> paramsMap,
									 Class<T> responseType,
									 RestCallback callback,
									 Class<X> classLogger)
	{
		return onHttpRequest("GET", traceID, connectTimeout, readTimeout, mediaType,
		templateURL, paramsMap, null, responseType, callback, classLogger);
	}


	/**
	 * HTTP 远程URL 请求
	 * @param traceID 追踪ID
	 * @param connectTimeout HTTP连接超时时间
	 * @param readTimeout HTTP 读取超时读取时间
	 * @param mediaType 媒体类型
	 * @param templateURL http://app-product-jdbc/
	 * @param paramsMap http://domain/{id} 其中{id}将被paramsMap中的key=id中的值填充掉
	 * @param value 传递的主体参数
	 * @param responseType 返回类型
	 * @param callback http 请求的回调
	 * @param <X> 日志对象Class
	 * @return 响应数据
	 */
	public static  <T ,X>  T onHttpRequest(String httpMethod,
	long traceID,
	int connectTimeout,
	int readTimeout,
	String mediaType,
	String templateURL,
	Map<String, String> paramsMap,
	String value,
	Class<T> responseType,
	RestCallback callback,
	Class<X> classLogger) {
		RestTemplate restTemplate = getRestTemplate();

		String remoteURL = templateURL;

		// Variables are expanded only when paramsMap has entries. A variable missing from the map
		// makes expand throw IllegalArgumentException, and extra keys are ignored. With a null or
		// empty map the URL is used literally, braces included.
		if (paramsMap != null && paramsMap.size() > 0) {
			UriTemplate template = new UriTemplate(templateURL);
			remoteURL = template.expand(paramsMap).toString();
			if (classLogger != null) {
				Logger LOGGER = LoggerFactory.getLogger(classLogger);
				LOGGER.debug(String.format("current transfer:\r\n===============\r\n%1$s\r\n===============\r\n", remoteURL));
			}

		}

		// A new factory per call carries this call's timeouts.
		SslClientHttpRequestFactory requestFactory = new SslClientHttpRequestFactory();
		// 非EFUTURE-/SHIJI-地址使用新建的RestTemplate，否则使用Spring容器中的RestTemplate
		if (!remoteURL.toUpperCase().contains("EFUTURE-") && !remoteURL.toUpperCase().contains("SHIJI-")) {
			restTemplate = new RestTemplate();
		} else {
			// A copy of the container's bean (its converters, interceptors and error handler) takes
			// this call's timeouts, so the bean keeps its own for every other caller.
			RestTemplate containerTemplate = restTemplate;
			restTemplate = new RestTemplate(containerTemplate.getMessageConverters());
			restTemplate.setInterceptors(containerTemplate.getInterceptors());
			restTemplate.setErrorHandler(containerTemplate.getErrorHandler());
		}
		requestFactory.setConnectTimeout(connectTimeout);// 设置超时
		requestFactory.setReadTimeout(readTimeout);
		restTemplate.setRequestFactory(requestFactory);

		HttpHeaders headers = new HttpHeaders();
		// A null or empty mediaType falls back to JSON in UTF-8.
		if (!StringUtils.isEmpty(mediaType)) {
			MediaType type = MediaType.parseMediaType(mediaType);
			headers.setContentType(type);
		} else {
			MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
			headers.setContentType(type);
		}

		long startTimeMillis = System.currentTimeMillis();
		// Kept local because SimpleDateFormat is not thread-safe.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		T response;
		try {

			// Headers, and with them the content type, are sent only on POST. GET sends neither a
			// body nor these headers.
			if("POST".equalsIgnoreCase(httpMethod)) {

				// value must be JSON object text. It is parsed and re-serialized, so its original
				// whitespace is not kept.
				JSONObject jsonObj = JSONObject.parseObject(value);
				HttpEntity<String> postEntity = new HttpEntity<String>(jsonObj.toString(), headers);
				response = restTemplate.postForObject(remoteURL, postEntity, responseType);

			}else {
				response = restTemplate.getForObject(remoteURL, responseType);
			}

		} catch (Exception e) {
			// The hint from onErrorDiscovery only goes to standard output; the caller receives the
			// original exception.
			System.out.println("远程请求:---->"+e.getMessage());
			String message = onErrorDiscovery("远程请求:---->", remoteURL, e.getMessage());
			System.out.println("远程请求:---->parse---->" + message);
			throw e;
		} finally {

			// Runs on success and on failure, so failed calls are timed too. The label reads
			// onHttpPost even for GET.
			long endTimeMillis = System.currentTimeMillis();
			if (classLogger != null) {
				Logger LOGGER = LoggerFactory.getLogger(classLogger);
				LOGGER.info(String.format(
						"onHttpPost:traceID->[%1$d] remoteURL->[%2$s] starttime->[%3$s] endtime->[%4$s] usetime->[%5$d] timestamp->[%6$s]",
						traceID,
						remoteURL,
						formatter.format(new Date(startTimeMillis)),
						formatter.format(new Date(endTimeMillis)),
						endTimeMillis - startTimeMillis,
						formatter.format(new Date())));
			}


		}

		return response;
	}
}
