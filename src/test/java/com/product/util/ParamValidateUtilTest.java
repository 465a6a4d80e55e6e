/*
 * Checks the two forms of ParamValidateUtil's check. checkParam returns a ServiceResponse holding
 * a return code and a message, and paramCheck throws a ServiceRuntimeException with the same code
 * and message. The refused helper runs both forms for one bad name after the valid "d", so the two
 * forms must agree on every case.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.config.BaseConfiger;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import org.junit.jupiter.api.Test;

class ParamValidateUtilTest {

	@Test
	void missingAndEmptyParametersAreRefusedWithTheirCodes() {
		new BaseConfiger().onMessageSourceHelper();
		ServiceSession session = new ServiceSession();
		// a is an empty string, b an empty array and c an empty object; only the number d passes.
		JSONObject params = JSON.parseObject("{\"a\":\"\",\"b\":[],\"c\":{},\"d\":1}");
		// Return code "0" means that every listed name passed.
		assertThat(ParamValidateUtil.checkParam(session, params, "d").getReturncode()).isEqualTo("0");
		ParamValidateUtil.paramCheck(session, params, "d");
		// A null session is reported as 50001 even though the parameters themselves are valid.
		refused("50001", "会话不允许为空", null, params, "d");
		refused("50003", "请求参数不允许为空", session, null, "d");
		refused("50013", "缺少参数:x", session, params, "x");
		refused("50014", "参数a不允许为空字符串", session, params, "a");
		refused("50015", "参数b不允许为空数组", session, params, "b");
		refused("50017", "参数c不允许为空对象", session, params, "c");
		// 50016 (a value that pretty-prints as nothing) is not produced by fastjson's output
	}

	private static void refused(String code, String message, ServiceSession session, JSONObject params, String name) {
		// "d" is listed before the bad name, so checking goes on past a name that passes.
		ServiceResponse response = ParamValidateUtil.checkParam(session, params, "d", name);
		assertThat(response.getReturncode()).isEqualTo(code);
		assertThat(response.getData()).isEqualTo(message);
		assertThatThrownBy(() -> ParamValidateUtil.paramCheck(session, params, "d", name))
				.isInstanceOfSatisfying(ServiceRuntimeException.class, e -> assertThat(e.getCode()).isEqualTo(code))
				.hasMessage(message);
	}
}
