/*
 * MyBatis executor plugin that applies partition rewriting per statement. It reads the
 * organization code stored for the current thread. When a code is present and
 * CollectionInsertWrapper.isWrapper accepts the SQL, the SQL is parsed once and dispatched by
 * statement type to the wrapper's select, update, delete or insert rewrite, which puts the new
 * statement into the invocation's arguments. Without a code, when isWrapper declines, or after a
 * failed rewrite, the original statement runs.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;
import com.product.util.StaticVariable;

import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 分片改写插件(最外层)：按当前线程的门店号(组织机构码)，对需要分片的表改写 SQL
 */
@Intercepts({
        // Insert and delete also arrive through Executor.update; the two query forms differ by
        // argument count, which intercept tests.
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class,
                RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class,
                RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})})
public class ExecutorSliceWrapper implements Interceptor {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorSliceWrapper.class);

    public static int MAPPED_STATEMENT_INDEX = 0;
    // Index 5 exists only in the six-argument query form.
    public static int BOUNDSQL_INDEX = 5;

    /**
     * MySqlSessionTemplate.onSetContext 放入的门店号
     */
    private static final String SHOPCODE_KEY = "MySqlSessionTemplate.onSetContext.shopCode";

    /**
     * 改写链的末端，承担 select/update/insert/delete 四种改写
     */
    private final CollectionInsertWrapper wrapper = new CollectionInsertWrapper();

    public Object intercept(Invocation invocation) throws Throwable {
        Object shopCode = StaticVariable.get(SHOPCODE_KEY);
        final String organizationCode = shopCode == null ? null : shopCode.toString();
        // No organization code means no partitioning: the statement runs as issued.
        if (StringUtils.isEmpty(organizationCode)) {
            return invocation.proceed();
        }

        Object[] args = invocation.getArgs();
        MappedStatement mappedStatement = (MappedStatement) args[MAPPED_STATEMENT_INDEX];
        // The six-argument query already carries its BoundSql; the other forms build one from the
        // parameter in args[1].
        BoundSql boundSql = args.length == 6 ? (BoundSql) args[BOUNDSQL_INDEX] : mappedStatement.getBoundSql(args[1]);
        String sql = boundSql.getSql();
        if (!wrapper.isWrapper(sql, organizationCode)) {
            return invocation.proceed();
        }

        JSONObject logJson = new JSONObject();
        logJson.put("organizationCode", organizationCode);
        try {
            SQLStatement stmt = SQLUtils.parseSingleStatement(sql, DbType.of(wrapper.getDbType()));
            // Statement types other than the four below proceed unchanged.
            if (stmt instanceof SQLSelectStatement) {
                wrapper.onSelectStatement(logger, sql, logJson, invocation, mappedStatement, boundSql, stmt,
                        new ExecutorCallback() {
                            // Called for each table the select rewrite visits, with the
                            // organization code captured from this call.
                            public String onTableWhere(String tableName, String tableAlias) {
                                return wrapper.getPartionWhere(tableName, tableAlias, organizationCode);
                            }
                        });
            } else if (stmt instanceof SQLUpdateStatement) {
                wrapper.onUpdateStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt, organizationCode);
            } else if (stmt instanceof SQLDeleteStatement) {
                wrapper.onDeleteStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt, organizationCode);
            } else if (stmt instanceof SQLInsertStatement) {
                wrapper.onInsertStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt, organizationCode);
            }
        } catch (Exception e) {
            // 无法改写时按原语句执行
            args[MAPPED_STATEMENT_INDEX] = mappedStatement;
            // Restoring the originals undoes any partial swap; only Exception is caught, so an
            // Error from the rewrite propagates.
            if (args.length == 6) {
                args[BOUNDSQL_INDEX] = boundSql;
            }
            logger.error(String.format("分片改写失败:%1$s--->%2$s", sql, logJson), e);
        }
        // Runs with whatever args now hold: the rewritten statement on success, the original
        // otherwise.
        return invocation.proceed();
    }

    public Object plugin(Object target) {
        // Plugin.wrap proxies the target only when it implements a type named in @Intercepts, here
        // Executor.
        return Plugin.wrap(target, this);
    }

    public void setProperties(Properties properties) {
        // A blank or absent dbType keeps the wrapper's default, mysql; the one wrapper instance
        // serves all threads, so this applies to every statement.
        String dbType = properties.getProperty("dbType");
        if (!StringUtils.isEmpty(dbType)) {
            wrapper.dbType = dbType;
        }
    }
}
