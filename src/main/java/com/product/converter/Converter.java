package com.product.converter;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.function.Function;

public interface Converter {

	/**
	 * 获得编码名称.
	 * 
	 * @param session 服务会话
	 * @param erpCode ERP
	 * @param code    业务code
	 * @return 编码名称
	 */
	public String getName(ServiceSession session, String erpCode, String code);

	// 刷新规则
	void refreshRule(ServiceSession session);

	/**
	 * 返回编码和编码名称拼接后的字符串
	 * 
	 * @param session 服务会话
	 * @param erpCode ERP
	 * @param code    业务code
	 * @return [编码]编码名称
	 */
	public default String export(ServiceSession session, String erpCode, String code) {
		String name = this.getName(session, erpCode, code);
		// Code 01 with name X gives "[01]X"; an unmapped code shows the default name.
		return String.format("[%s]%s", code, name);
	}

	/**
	 * 返回编码和编码名称拼接后的字符串
	 * 
	 * @param session 服务会话
	 * @param erpCode ERP
	 * @param code    业务code
	 * @param fun     对code再加工
	 * @return [编码]编码名称
	 */
	public default String export(ServiceSession session, String erpCode, String code, Function<String, String> fun) {
		String name = this.getName(session, erpCode, code);
		// fun only changes the displayed code; the name is still looked up with the original code.
		code = (fun != null) ? fun.apply(code) : code;
		return String.format("[%s]%s", code, name);
	}

	/**
	 * 刷新API
	 * 
	 * @param session      服务会话
	 * @param paramsObject 请求参数
	 * @return 刷新结果
	 */
	public default ServiceResponse refreshapi(ServiceSession session, JSONObject paramsObject) {
		JSONObject resultMap = new JSONObject();
		// paramsObject is ignored; SUCCESS is returned only when refreshRule completes without
		// throwing.
		this.refreshRule(session);
		resultMap.put("msg", "SUCCESS");
		return ServiceResponse.buildSuccess(resultMap);
	}

}
