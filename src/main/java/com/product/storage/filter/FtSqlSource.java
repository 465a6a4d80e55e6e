/*
 * Hands MyBatis a rewritten SQL string while keeping the original statement's parameter mappings,
 * so the rewritten SQL must keep the original placeholders in their original order.
 */
package com.product.storage.filter;

import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;

/**
 * 改写后的SQL：新的SQL语句，参数沿用原BoundSql的参数映射、参数对象与附加参数
 */
public class FtSqlSource implements SqlSource {

    private Configuration configuration;
    private String sql;
    private BoundSql originalBoundSql;

    public FtSqlSource(Configuration configuration, String sql, BoundSql originalBoundSql) {
        this.configuration = configuration;
        this.sql = sql;
        this.originalBoundSql = originalBoundSql;
    }

    /**
     * The parameterObject argument is not used: every call binds the parameter object captured in
     * the original BoundSql.
     */
    public BoundSql getBoundSql(Object parameterObject) {
        BoundSql boundSql = new BoundSql(configuration, sql, originalBoundSql.getParameterMappings(),
                originalBoundSql.getParameterObject());
        // foreach/bind 生成的附加参数（如 __frch_item_0）
        for (Map.Entry<String, Object> entry : originalBoundSql.getAdditionalParameters().entrySet()) {
            boundSql.setAdditionalParameter(entry.getKey(), entry.getValue());
        }
        return boundSql;
    }
}
