/*
 * Static registry from configuration keys to URL templates. getUrl picks a template by service
 * key, puts the method name in place of "{method}", and, except for one sign-in call, puts the
 * token() value in place of "{token}".
 */
package com.product.cloudrest;

import com.product.model.ServiceSession;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 云服务配置
 *
 */
public class CloudUrl {
    private final static Logger logger = LoggerFactory.getLogger(CloudUrl.class);
    public final static String CLOUDORDER = "cloudOrder.request.url";
    public final static String OMDMAIN = "omdmain.request.url";
    public final static String STOCK = "stock.request.url";
    public final static String POSCENTER = "poscenter.request.url";
    public final static String USER = "user.request.url";
    public final static String STORE = "store.request.url";
    public final static String FULFILLMENT = "fulfillment.request.url";
    public final static String MARKETING = "marketing.request.url";
    public final static String ERP = "erp.request.url";

    /**
     * Shared by all callers; add overwrites any earlier URL stored under the same key.
     */
    private final static Map<String, String> properties = new HashMap<>(10);

    public static void add(String key, String url) {
        properties.put(key, url);
    }

    public static void show() {
        logger.info("CloudUrl映射表结果>>============================");
        properties.forEach((key, value) -> logger.info(String.format("%s ==>> %s", key, value)));
    }

    public static String getUrl(ServiceSession session, String service, String method) {
        String url = properties.get(service);
        if (url == null) {
            return null;
        }
        // For example, template "x/{method}" with method "a.b" becomes "x/a.b".
        url = url.replace("{method}", method);

        //特殊处理
        if ("usercenter.authentication.signInNoEnt".equals(method) && USER.equals(service)) {
            return url;
        }

        if (url.indexOf("{token}") > 0) {
            url = url.replace("{token}", token());
        }
        return url;
    }

    /**
     * 获取TOKEN
     */
    public static String token() {
        return "YOUR_TOKEN";
    }

}
