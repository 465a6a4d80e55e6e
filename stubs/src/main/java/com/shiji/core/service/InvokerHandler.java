// Stand-in for com.shiji.core.service.InvokerHandler of a library that is not served.
package com.shiji.core.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 按 "bean.method" 调用服务方法
 */
public interface InvokerHandler {

	Object invoke(String component, JSONObject params) throws Exception;
}
