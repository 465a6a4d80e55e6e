/*
 * Sends a JSON POST to a remote service and turns its return code into either the parsed response
 * or an exception. The URL comes from CloudUrl, looked up by service key and method. The caller's
 * session goes out as serialized JSON plus its enterprise id. The class also holds a shared
 * default session, built on first request, and a run mode that can be set only once.
 */
package com.product.cloudrest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.DateTimeFormatUtil;
import com.product.util.RestBaseUtils;
import com.product.util.ServiceAssert;
import com.product.util.UniqueID;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 云服务接口
 *
 */
public class CloudService {
    // 云服务，本地服务，脱机
    private static RunModeEnum runMode;
    private static Logger logger = LoggerFactory.getLogger(CloudService.class);
    /**
     * Cached session built by defaultSession; every caller gets the same instance, so changes made
     * through it are seen by later callers.
     */
    private static ServiceSession session;


    private CloudService() {
    }

    /**
     * 远程接口请求
     */
    public static ServiceResponse sendPost(String service, String method, ServiceSession session, JSONObject paramsObject) {
        long start = System.currentTimeMillis();

        // Null when the service key was never registered through CloudUrl.add, in which case the
        // assertion below fails with the service name in its message.
        String url = CloudUrl.getUrl(session, service, method);
        ServiceAssert.notNull(url, "调用服务URL空[" + service + "];");

        String param = paramsObject.toJSONString();

        logger.info("╔=========================[请求地址]=========================╗");
        logger.info(String.format("[url:]%s", url));

        logger.info("╠==============================================================╣");
        logger.info(String.format("[param:]%s", param));
        logger.error("╠==============================================================╣");

        try {
            long traceId = UniqueID.getUniqueID(true);
            // The session travels as two entries: the whole session serialized to JSON under
            // "session", and its enterprise id as text under "ent_id".
            Map<String, String> sessionMap = new HashMap<>();
            sessionMap.put("session", JSON.toJSONString(session));
            sessionMap.put("ent_id", String.valueOf(session.getEnt_id()));

            String res = RestBaseUtils.onHttpPost(traceId, 3000, 3000, null,
                    url, sessionMap, param, String.class,
                    null, null);

            logger.info(String.format("[result:]%s", res));
            ServiceResponse resp = JSON.parseObject(res, ServiceResponse.class);
            // Only return code "0" reaches the return. "10003" raises NotDataRuntimeException, and
            // any other code raises ServiceRuntimeException after the response is logged.
            if ("10003".equals(resp.getReturncode())) {
                logger.error(String.format("[error_result:]%s", JSON.toJSONString(resp)));//记录错误日志
                throw new NotDataRuntimeException();
            } else if (!"0".equals(resp.getReturncode())) {
                logger.error(String.format("[error_result:]%s", JSON.toJSONString(resp)));//记录错误日志
                // The message names only the part of the service key before its first dot, e.g.
                // "order.query" gives "order".
                throw new ServiceRuntimeException(String.format("调用[%s]服务失败了 时间发生在[%s]", service.split("\\.")[0], DateTimeFormatUtil.nowToDateTime()));
            }
            return resp;
        } catch (RuntimeException e) {
            logger.error("[ERROR]调用服务异常", e);
            throw e;
        }finally {
            logger.info("╚==============================================================╝");
            logger.info(String.format(" 接口[%s]调用过程耗时：%d", method, (System.currentTimeMillis() - start)));
            logger.info("╚==============================================================╝");
        }
    }


    /**
     * 获取自定义Session
     */
    public static ServiceSession defaultSession() {
        // Built lazily on the first call with fixed enterprise, user and locale values; later
        // calls return the cached object.
        if (session == null) {
            session = new ServiceSession();
            session.setEnt_id(2L);
            session.setUser_id(0L);
            session.setUser_code("10002");
            session.setUser_name("系统管理员");
            session.setErpCode("003");
            session.setLocale("CN");
        }
        return session;
    }

    public static RunModeEnum getRunMode() {
        return runMode;
    }

    /**
     * 设置调用模式
     */
    public static void setRunMode(String mode) {
        // Only the first call has an effect and later calls are ignored. The name is upper-cased
        // before lookup, so "cloud" gives CLOUD, and a name matching no constant makes valueOf
        // throw IllegalArgumentException.
        if (runMode == null) {
            runMode = RunModeEnum.valueOf(mode.toUpperCase());
        }
    }


}
