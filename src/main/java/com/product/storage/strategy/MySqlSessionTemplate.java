/*
 * Extends SqlSessionTemplate to carry a per-request context. The ServiceSession overload copies
 * the enterprise id, shop, user, enterprise code, app and data range into the parent's setters. It
 * also publishes the data range and shop code through StaticVariable under fixed keys. The
 * four-argument override only writes diagnostic lines to standard output, and the logger's debug
 * level decides which line is printed.
 */
package com.product.storage.strategy;

import com.product.model.ServiceSession;
import com.product.util.StaticVariable;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.util.StringUtils;

/**
 * 代理mysql sqlSession
 */
public class MySqlSessionTemplate extends SqlSessionTemplate {

    /**
     * Used only for its debug-level check; the messages themselves go to System.out.
     */
    private static final Logger logger = LogManager.getLogger(MySqlSessionTemplate.class);

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
    }

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        super(sqlSessionFactory, executorType, exceptionTranslator);
    }

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }


    /**
     * Copies six session values into the parent's setters in one step, so a single call sets the
     * whole context.
     */
    public void onSetContext(ServiceSession session) {
        this.setEntID(session.getEnt_id());
        this.setShopCode(session.getShop_code());
        this.setUserCode(session.getUser_code());
        this.setEntCode(session.getEntCode());
        this.setAppCode(session.getAppCode());
        this.setDataRangeId(session.getDataRangeId());
        // The StaticVariable keys are fixed strings, so readers must use these exact names to get
        // the values set here.
        StaticVariable.put("MySqlSessionTemplate.onSetContext.dataRangeId", session.getDataRangeId());
        StaticVariable.put("MySqlSessionTemplate.onSetContext.shopCode", session.getShop_code());
    }

    @Override
    public void onSetContext(SqlSession sqlSession, Long entID, String shopCode, String userCode) {
        String statement = "mybatis.sql.setcontext";
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("entID", entID);
        parameterMap.put("shopcode", shopCode);
        parameterMap.put("usercode", userCode);

        // In debug mode the three values are always printed. Otherwise a line is printed only when
        // entID is null and both codes are null or empty.
        if (logger.isDebugEnabled()) {
            System.out.println(String.format("debugMode no strategy,current entID:%1$s shopCode:%2$s userCode:%3$s",
                    entID, shopCode, userCode));
        } else if (null == entID && StringUtils.isEmpty(shopCode) && StringUtils.isEmpty(userCode)) {
            System.out.println(String.format("debugMode Null all,current entID:%1$s shopCode:%2$s userCode:%3$s",
                    entID, shopCode, userCode));
        }
    }

}
