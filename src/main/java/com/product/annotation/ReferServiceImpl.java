/*
 * Fills bean fields from a remote HTTP service for each row a component service handles. onAction
 * scans the bean class for @ReferService fields and runs each against the row or every row of a
 * list. onActionField checks the operation flag, builds a JSON body from the row, posts it and
 * copies fields of the reply's data back. Subclasses supply the RestTemplate.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.SpringContext;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 *关联服务：ReferQueryImpl 的单行形式，以远程服务代替表
 */
public abstract class ReferServiceImpl<T extends RestTemplate> extends BaseAnnotationService<ReferService> {

	// Supplies the RestTemplate for every call. It is fetched again for each call.
	protected abstract T getTemplate();

	public ReferServiceImpl() {
		super(ReferService.class);
	}

	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag operationFlag, Class<?> beanClass) throws Exception {
		if (targetObject == null) {
			printStack(logger, "ReferServiceImpl", "请求写入对象禁止为空");
			return;
		}
		// Only fields declared directly on beanClass are scanned, so annotations on superclass
		// fields are not seen.
		for (Field field : beanClass.getDeclaredFields()) {
			ReferService referService = field.getAnnotation(getAnnotationClass());
			if (referService == null) {
				continue;
			}
			// A list is served row by row, one call each.
			if (targetObject instanceof List) {
				for (Object row : (List<?>) targetObject) {
					onActionField(session, row, referService, operationFlag);
				}
			} else {
				onActionField(session, targetObject, referService, operationFlag);
			}
		}
	}

	/**
	 * Posts the query (JSON, "$field" taken from the row) to the url and writes the answer's data
	 * (an object, or the first of an array) into the row through the set mapping. Failures are
	 * logged and the row is left as it is.
	 */
	@SuppressWarnings("rawtypes")
	private void onActionField(ServiceSession session, Object targetObject, ReferService referService, OperationFlag operationFlag) {
		boolean actionFlag = false;
		for (OperationFlag flag : referService.operationFlags()) {
			if (operationFlag.equals(flag) || flag.equals(OperationFlag.All)) {
				actionFlag = true;
				break;
			}
		}
		if (!actionFlag) {
			return;
		}
		// Example: query {"code":"$parentCode"} on a row with parentCode "A" posts {"code":"A"}.
		// Values without $ are sent as literals, and the ordered object keeps the annotation's key
		// order.
		JSONObject paramsQuery = JSON.parseObject(referService.query());
		JSONObject paramsSet = JSON.parseObject(referService.set());
		JSONObject request = new JSONObject(true);
		for (String key : paramsQuery.keySet()) {
			Object value = paramsQuery.get(key);
			if (value instanceof String && ((String) value).startsWith("$")) {
				value = onValueGet(targetObject, ((String) value).substring(1));
			}
			request.put(key, value);
		}
		String url = referService.url();
		try {
			// ${property} placeholders resolve only when a Spring context exists; otherwise the
			// url is used as written.
			if (SpringContext.getContext() != null) {
				url = SpringContext.getEnvironment().resolvePlaceholders(url);
			}
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			// The session, serialized to JSON, is the {session} URI variable.
			String answer = getTemplate().postForObject(url, new HttpEntity<String>(request.toJSONString(), headers), String.class,
					Collections.singletonMap("session", JSON.toJSONString(session)));
			JSONObject response = JSON.parseObject(answer);
			// An array reply uses only its first element; an empty array counts as no data.
			Object data = response == null ? null : response.get("data");
			if (data instanceof List) {
				data = ((List) data).isEmpty() ? null : ((List) data).get(0);
			}
			// A missing returncode is accepted. Only an unparseable reply, a returncode other than
			// "0", or data that is not an object stops the fill.
			if (response == null || (response.containsKey("returncode") && !"0".equals(response.getString("returncode")))
					|| !(data instanceof Map)) {
				printStack(logger, "ReferServiceImpl", String.format("根据请求->【%1$s %2$s】获取不到结果值:%3$s", url, request, answer));
				return;
			}
			for (String key : paramsSet.keySet()) {
				// A set key absent from data passes null to onValueSet for that field.
				onValueSet(targetObject, key, ((Map) data).get(paramsSet.getString(key)));
			}
		} catch (Exception e) {
			printStack(logger, "ReferServiceImpl", e, "请求服务或写入发生异常:" + url);
		}
	}
}
