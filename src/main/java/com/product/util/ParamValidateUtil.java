/*
 * Checks that named keys in a JSONObject are present and hold non-empty values by printing the
 * object as pretty JSON and matching each key's line with a regular expression. checkParam reports
 * the first failure as a ServiceResponse with an error code, while paramCheck throws a
 * ServiceRuntimeException with the same code and its I18nUtil message. Both use 50001 for a null
 * session, 50003 for empty params, 50013 for a missing key, and 50014 to 50017 for a value that is
 * "", [], nothing or {}.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.shiji.core.util.I18nUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * 检验required相关参数
 *
 */
public class ParamValidateUtil {

	@Deprecated
	public static ServiceResponse checkParam(ServiceSession session, JSONObject paramsObject, String... paramNames) {
		if (session == null) {
			return ServiceResponse.buildFailureWithErrCode(session, "50001");
		}

		// Spring's isEmpty(Object) is true for null or an empty string.
		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailureWithErrCode(session, "50003");
		}

		// Pretty printing puts each key on its own line; because . does not cross newlines, group
		// 2 stops at the line break.
		String text = JSON.toJSONString(paramsObject, true);
		for (String name : paramNames) {
			// Group 2 usually keeps the trailing comma, because .* is greedy and the comma is
			// optional; the line "items":[], gives "[]," which is cleaned to "[]" and rejected
			// with 50015.
			String regStr = "(\"" + name + "\":)(.*)(,{0,1}\n)";
			Pattern p = Pattern.compile(regStr);
			Matcher m = p.matcher(text);
			if (!m.find()) {
				return ServiceResponse.buildFailureWithErrCode(session, "50013", name);
			} else {
				// The first find only tested presence; reset makes the loop revisit every
				// occurrence, including keys of the same name inside nested objects.
				m.reset();
				while (m.find()) {
					String s = m.group(2);
					if (s.endsWith(",")) {
						// 去掉逗号
						s = s.substring(0, s.length() - 1);
						// 去掉空格
						s = s.replaceAll("\\s", "");
					} else {
						// 去掉空格
						s = s.trim();
					}
					if ("\"\"".equals(s)) {
						return ServiceResponse.buildFailureWithErrCode(session, "50014", name);
					}
					if ("[]".equals(s)) {
						return ServiceResponse.buildFailureWithErrCode(session, "50015", name);
					}
					if ("".equals(s)) {
						return ServiceResponse.buildFailureWithErrCode(session, "50016", name);
					}
					if ("{}".equals(s)) {
						return ServiceResponse.buildFailureWithErrCode(session, "50017", name);
					}
				}
			}
		}
		return ServiceResponse.buildSuccess("匹配通过");
	}

	public static void paramCheck(ServiceSession session, JSONObject paramsObject, String... paramNames) {
		if (session == null) {
			throw new ServiceRuntimeException("50001", I18nUtil.getMessage("50001"));
		}

		if (StringUtils.isEmpty(paramsObject)) {
			throw new ServiceRuntimeException("50003", I18nUtil.getMessage("50003"));
		}

		String text = JSON.toJSONString(paramsObject, true);
		for (String name : paramNames) {
			String regStr = "(\"" + name + "\":)(.*)(,{0,1}\n)";
			Pattern p = Pattern.compile(regStr);
			Matcher m = p.matcher(text);
			if (!m.find()) {
				throw new ServiceRuntimeException("50013", I18nUtil.getMessage("50013", name));
			} else {
				m.reset();
				while (m.find()) {
					String s = m.group(2);
					if (s.endsWith(",")) {
						// 去掉逗号
						s = s.substring(0, s.length() - 1);
						// 去掉空格
						s = s.replaceAll("\\s*", "");
					} else {
						// 去掉空格
						s = s.replaceAll("\\s*", "");
					}
					if ("\"\"".equals(s)) {
						throw new ServiceRuntimeException("50014", I18nUtil.getMessage("50014", name));
					}
					if ("[]".equals(s)) {
						throw new ServiceRuntimeException("50015", I18nUtil.getMessage("50015", name));
					}
					if ("".equals(s)) {
						throw new ServiceRuntimeException("50016", I18nUtil.getMessage("50016", name));
					}
					if ("{}".equals(s)) {
						throw new ServiceRuntimeException("50017", I18nUtil.getMessage("50017", name));
					}
				}
			}
		}
	}

}
