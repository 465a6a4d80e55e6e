/*
 * Reads a user's data-range permissions from Redis sets keyed by the session's data range id. Each
 * getter builds a key from a fixed prefix and that id, then lets commonSmembers add the set's
 * members to a fresh list. Exceptions are logged and swallowed, so callers get an empty or partly
 * filled list instead of an error. getDataRangeShopCode goes one step further and maps each shop
 * id to its code through a per-shop hash.
 */
package com.product.component;

import com.product.model.ServiceSession;
import com.product.util.RedisOperator;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * @Description: 公共服务
 */
public class AuthorityBaseServiceImpl {

    private static Logger log = Logger.getLogger(AuthorityBaseServiceImpl.class);

    public List<String> getDataRangeCategory(ServiceSession serviceSession) {
        List<String> cidList = new ArrayList<>();
        try {
            // Data range id 5 gives key "datarangecategoryref:5".
            String key = "datarangecategoryref:" + serviceSession.getDataRangeId();
            commonSmembers(cidList, key);
        } catch (Exception e) {
            // Only the exception's cause is passed to the logger as the throwable, and the list is
            // returned as it stands.
            log.error(e.getMessage(), e.getCause());
        }
        return cidList;
    }

    public List<String> getDataRangeBusiCompany(ServiceSession serviceSession) {
        List<String> oidList = new ArrayList<>();
        try {
            String key = "datarangebusicompanyref:" + serviceSession.getDataRangeId();
            commonSmembers(oidList, key);
        } catch (Exception e) {
            log.error(e.getMessage(), e.getCause());
        }
        return oidList;
    }

    public List<String> getDataRangeShop(ServiceSession serviceSession) {
        List<String> oidList = new ArrayList<>();
        try {
            String key = "datarangeshopref:" + serviceSession.getDataRangeId();
            commonSmembers(oidList, key);
        } catch (Exception e) {
            log.error(e.getMessage(), e.getCause());
        }
        return oidList;
    }

    /**
     * Reads the same shop id set as getDataRangeShop, then fetches field "shopCode" from hash
     * "shop:<id>" for each id. Ids without a code are skipped, so the result can be shorter than
     * the id set.
     */
    public List<String> getDataRangeShopCode(ServiceSession serviceSession) {
        List<String> oidList = new ArrayList<>();
        List<String> shopcodeList = new ArrayList<>();
        // The bean lookup sits outside the try, so a failure to obtain it propagates instead of
        // being logged.
        RedisOperator redisOperator = SpringContext.getBean("redisOperator", RedisOperator.class);
        try {
            String key = "datarangeshopref:" + serviceSession.getDataRangeId();
            commonSmembers(oidList, key);
            if (oidList.size() > 0) {
                for (String rid : oidList) {
                    String shopCode = redisOperator.hget("shop:" + rid, "shopCode");
                    if (Objects.nonNull(shopCode)) {
                        shopcodeList.add(shopCode);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e.getCause());
        }
        return shopcodeList;
    }

    public List<String> getDataRangeOrg(ServiceSession serviceSession) {
        List<String> oidList = new ArrayList<>();
        try {
            String key = "datarangeorgref:" + serviceSession.getDataRangeId();
            commonSmembers(oidList, key);
        } catch (Exception e) {
            log.error(e.getMessage(), e.getCause());
        }
        return oidList;
    }

    /**
     * Appends to the caller's list rather than returning a new one. It adds nothing when the key
     * is absent or the set is empty, and member order follows the set's iteration order.
     */
    public void commonSmembers(List<String> rtList, String key) {
        RedisOperator redisOperator = SpringContext.getBean("redisOperator", RedisOperator.class);
        if (redisOperator.hasKey(key)) {
            Set<String> rtSets = redisOperator.smembers(key);
            if (!rtSets.isEmpty()) {
                rtList.addAll(rtSets);
            }
        }
    }


}
