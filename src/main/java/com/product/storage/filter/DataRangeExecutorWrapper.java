/*
 * Rewrites the SQL of MyBatis queries at run time, adding row filters that depend on the caller's
 * session. The interceptor catches Executor.query, takes the ServiceSession from the parameter map
 * and hands the bound SQL to a Druid MySQL parser. A custom output visitor prints the statement
 * back out. For each table it meets, it looks up range rules kept in Redis and fetches the allowed
 * values from the authority service. It then adds them as IN lists or raw conditions to the
 * enclosing WHERE or JOIN ... ON. The rewritten text goes into a copy of the mapped statement,
 * which replaces the original argument for this one call.
 */
package com.product.storage.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.util.RedisOperator;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Bound only to the four-argument Executor.query (statement, parameter, RowBounds, ResultHandler),
 * so the overloads that take a CacheKey and BoundSql, and updates, pass through untouched.
 */
@Intercepts({@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class,
        RowBounds.class, ResultHandler.class})})
public class DataRangeExecutorWrapper implements Interceptor {

    // Shared by every instance; besides errors it logs parse and range-lookup start and end as
    // epoch milliseconds, which can be used to time each step.
    private static Logger sqlLog = Logger.getLogger(DataRangeExecutorWrapper.class);

    // Filled from the plugin properties by setProperties.
    private String dbType;

    // Rewriting happens only when the parameter is a Map holding a non-null "servicesession"
    // entry; any other call is logged and runs with its original SQL.
    public Object intercept(Invocation invocation) throws Throwable {
        // In the local, test and android profiles the query runs unchanged with no parsing at all.
        if (SpringContext.getActiveProfile().equals("local") || SpringContext.getActiveProfile().equals("test")
                || SpringContext.getActiveProfile().equals("android")) {
            return invocation.proceed();
        }

        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        if (invocation.getArgs()[1] instanceof Map) {
            Map parameter = (Map) invocation.getArgs()[1];
            if (parameter.containsKey("servicesession") && parameter.get("servicesession") != null) {
                ServiceSession serviceSession = (ServiceSession) parameter.get("servicesession");

                // The SQL is taken after dynamic SQL has been resolved for this parameter, so the
                // parser sees the final text with its ? placeholders.
                BoundSql boundSql = mappedStatement.getBoundSql(parameter);

                String sql = boundSql.getSql();
                try {
                    sqlLog.info("parse start ==>" + new Date().getTime());
                    String newSql = onMySQLAnalyzeRequest(sql, serviceSession);
                    sqlLog.info("parse end ==>" + new Date().getTime());
                    // The new source gets the original BoundSql as well as the rewritten text, and
                    // the copied statement keeps the original id, result maps and cache settings.
                    SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
                    MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
                    // Replacing args[0] in place is what makes invocation.proceed() below run the
                    // rewritten statement.
                    invocation.getArgs()[0] = newMs;
                } catch (Exception e) {
                    // On a parse or lookup failure the original statement is put back and the
                    // exception is rethrown, so the query fails rather than running unfiltered.
                    invocation.getArgs()[0] = mappedStatement;
                    sqlLog.error("unresovled sql:" + sql);
                    sqlLog.error(e.getMessage(), e.getCause());
                    throw e;
                }
            } else {
                sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));
            }

        } else {
            sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));
        }
        // Reached both after a successful rewrite and on the logged non-Map or no-session paths.
        return invocation.proceed();
    }

    // Standard MyBatis wrapping; Plugin.wrap proxies the target only for the types named in
    // @Intercepts.
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    // A missing or empty "dbType" property falls back to "mysql".
    public void setProperties(Properties properties) {
        dbType = properties.getProperty("dbType");
        if (dbType == null || dbType.equals("")) {
            dbType = "mysql";
        }
    }

    // Builds the filter map for one table: column name to allowed values. Each member of the Redis
    // sorted set "datarangetableref" names a hash "datarangetableref:<id>" whose fields tableName,
    // type and columnName come back from mhget in that order as indexes 0, 1 and 2.
    private Map<String, List<String>> getDataRangeTable(ServiceSession serviceSession, String tableName) {
        sqlLog.info("datarange start ==>" + new Date().getTime());
        Map<String, List<String>> columnMap = new HashMap<String, List<String>>();

        RedisOperator redisOperator = SpringContext.getBean("redisOperator", RedisOperator.class);

        // 获取索引大全；sortSet
        try {
            // The range 0 to -1 returns every member of the sorted set.
            Set<String> tidSets = redisOperator.zRange("datarangetableref", 0, -1);
            if (tidSets != null && tidSets.size() > 0) {
                List<List<Object>> list = new ArrayList<List<Object>>();
                for (String rid : tidSets) {
                    // All rule hashes are read before any is matched, so each lookup costs one
                    // Redis read per rule, whatever the table.
                    list.add(redisOperator.mhget("datarangetableref:" + rid, "tableName", "type", "columnName"));
                }
                for (List<Object> tableList : list) {
                    // Matching ignores case and strips backticks from the parsed name, so
                    // `T_Order` matches a rule stored as t_order.
                    if (String.valueOf(tableList.get(0)).toLowerCase().equals(tableName.toLowerCase().replaceAll("`", ""))) {
                        List<String> valList = new ArrayList<String>();
                        String type = (String) tableList.get(1);
                        // Type codes 1 to 5 pick the shop, org, category, business-company or
                        // shop-code range from the authority service; any other code leaves the
                        // list empty.
                        if (type.equals("1")) {
                            valList = getDataRangeShop(serviceSession);
                        } else if (type.equals("2")) {
                            valList = getDataRangeOrg(serviceSession);
                        } else if (type.equals("3")) {
                            valList = getDataRangeCategory(serviceSession);
                        } else if (type.equals("4")) {
                            valList = getDataRangeBusiCompany(serviceSession);
                        } else if (type.equals("5")) {
                            valList = getDataRangeShopcode(serviceSession);
                        }
                        // An empty range adds no filter for that column. If two rules for the same
                        // table share a column name, the one read later replaces the earlier.
                        if(valList.size() > 0) {
                            columnMap.put((String) tableList.get(2), valList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            sqlLog.error(e.getMessage(), e.getCause());
            throw e;
        }
        sqlLog.info("datarange end ==>" + new Date().getTime());
        return columnMap;
    }

    // Each range helper looks up the authorityBaseServiceImpl bean on every call and returns its
    // list for the session unchanged.
    private List<String> getDataRangeCategory(ServiceSession serviceSession) {
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringContext.getBean("authorityBaseServiceImpl");
        return authorityBaseServiceImpl.getDataRangeCategory(serviceSession);
    }

    private List<String> getDataRangeShop(ServiceSession serviceSession) {
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringContext.getBean("authorityBaseServiceImpl");
        return authorityBaseServiceImpl.getDataRangeShop(serviceSession);
    }

    private List<String> getDataRangeShopcode(ServiceSession serviceSession) {
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringContext.getBean("authorityBaseServiceImpl");
        return authorityBaseServiceImpl.getDataRangeShopCode(serviceSession);
    }

    private List<String> getDataRangeOrg(ServiceSession serviceSession) {
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringContext.getBean("authorityBaseServiceImpl");
        return authorityBaseServiceImpl.getDataRangeOrg(serviceSession);
    }

    private List<String> getDataRangeBusiCompany(ServiceSession serviceSession) {
        AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringContext.getBean("authorityBaseServiceImpl");
        return authorityBaseServiceImpl.getDataRangeBusiCompany(serviceSession);
    }

    // Parses the SQL as a single MySQL statement and re-emits it into a buffer. Rules are fetched
    // from Redis through getDataRangeTable for each table the printer reaches, so a query naming
    // three tables does three lookups.
    public String onMySQLAnalyzeRequest(String statementSQL,  final ServiceSession serviceSession) {
        sqlLog.info("解析开始:sql=" + statementSQL);
        try {
            SQLStatementParser parser = new MySqlStatementParser(statementSQL);
            SQLStatement statement = parser.parseStatement();

            StringBuffer buffer = new StringBuffer();
            // The tree is changed while it is being printed: the visitor edits a table's enclosing
            // WHERE or ON before calling super.visit to print the table itself.
            MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {
                public boolean visit(SQLExprTableSource x) {
                    String tableName = x.getExpr().toString();
                    sqlLog.info("解析出表:table=" + tableName);

                    // Only a table whose parent is a query block or a join gets a filter; tables
                    // under any other node are printed with no change.
                    if (!StringUtils.isEmpty(tableName)) {
                        Map<String, List<String>> rowPolicy = getDataRangeTable(serviceSession, tableName);
                        SQLObject tableParent = x.getParent();
                        if (tableParent instanceof MySqlSelectQueryBlock) {
                            onQueryBlockPolicy((MySqlSelectQueryBlock) tableParent, tableName, x.getAlias(), rowPolicy);
                        } else if (tableParent instanceof SQLJoinTableSource) {
                            onMySQLJoinTablePolicy((SQLJoinTableSource) tableParent, tableName, x.getAlias(), rowPolicy);
                        }
                    }
                    return super.visit(x);
                }

                // Points the FROM source's parent at this block, so the instanceof
                // MySqlSelectQueryBlock check on a table's parent succeeds and the filter lands in
                // this block's WHERE.
                public boolean visit(MySqlSelectQueryBlock x) {
                    if (x.getFrom() != null) {
                        x.getFrom().setParent(x);
                    }
                    return super.visit(x);
                }

                // Overrides endVisit only to log; nothing from the parent's endVisit for query
                // blocks runs here.
                public void endVisit(MySqlSelectQueryBlock x) {
                    sqlLog.info("===>解析完成");
                }
            };
            statement.accept(myVisitor);
            sqlLog.info("解析完成 newsql=" + buffer);
            return buffer.toString();
        } catch (Exception e) {
            // The stack trace goes to standard error and the message to the log, and then the
            // exception is rethrown to intercept.
            e.printStackTrace();
            sqlLog.error(String.format("解析异常:%1$s\r\n", e.getMessage() + ""));
            throw e;
        }
    }

    // Same rewrite, but the rules come from the caller as a map keyed by lower-cased table name.
    // Tables with no entry are left alone, and no Redis or authority lookups are made.
    public String onMySQLAnalyzeRequest(String statementSQL, final Map<String, Map<String, List<String>>> dataPolicy) {
        // Collects the trace of this call and writes it to standard output in the finally block,
        // whether parsing succeeded or not.
        final StringBuffer buflogger = new StringBuffer();
        buflogger.append(String.format("解析SQL:%1$s\r\n", statementSQL));
        try {
            SQLStatementParser parser = new MySqlStatementParser(statementSQL);
            SQLStatement statement = parser.parseStatement();

            StringBuffer buffer = new StringBuffer();
            MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {
                public boolean visit(SQLExprTableSource x) {
                    String tableName = x.getExpr().toString();
                    buflogger.append(String.format("解析出表:%1$s\r\n", tableName));

                    // The key is the parsed name lower-cased as written, so a backtick-quoted
                    // table is looked up with its backticks, unlike the Redis path.
                    if (!StringUtils.isEmpty(tableName) && dataPolicy.containsKey(tableName.toLowerCase())) {
                        Map<String, List<String>> rowPolicy = dataPolicy.get(tableName.toLowerCase());
                        SQLObject tableParent = x.getParent();
                        if (tableParent instanceof MySqlSelectQueryBlock) {
                            onQueryBlockPolicy((MySqlSelectQueryBlock) tableParent, tableName, x.getAlias(), rowPolicy);
                        } else if (tableParent instanceof SQLJoinTableSource) {
                            onMySQLJoinTablePolicy((SQLJoinTableSource) tableParent, tableName, x.getAlias(), rowPolicy);
                        }
                    }
                    return super.visit(x);
                }

                public boolean visit(MySqlSelectQueryBlock x) {
                    if (x.getFrom() != null) {
                        x.getFrom().setParent(x);
                    }
                    return super.visit(x);
                }

                public void endVisit(MySqlSelectQueryBlock x) {
                    sqlLog.info("===>解析完成");
                }
            };
            statement.accept(myVisitor);
            return buffer.toString();
        } catch (Exception e) {
            buflogger.append(String.format("解析异常:%1$s\r\n", e.getMessage() + ""));
            System.out.println(e.getCause() + "");
            e.printStackTrace();
            throw e;
        } finally {
            System.out.println("执行解析:" + buflogger.toString());
        }
    }

    // Adds one condition to the block's WHERE for each column in rowPolicy, chaining each to the
    // previous result with AND. With alias o, policy {shop_id: [S1, S2]} and WHERE status = 1, the
    // result reads status = 1 AND o.shop_id IN ('S1', 'S2').
    protected void onQueryBlockPolicy(SQLSelectQueryBlock queryBlock, final String tabname, final String tabAlias, Map<String, List<String>> rowPolicy) {

        SQLExpr whereExpr = queryBlock.getWhere();

        // Conditions are added in the key order of the map, which for a HashMap is not fixed; with
        // AND the rows selected are the same either way.
        Set<String> fieldSet = rowPolicy.keySet();

        for (String fieldName : fieldSet) {
            List<String> values = rowPolicy.get(fieldName);
            if (values == null) {
                continue;
            }
            // The first condition becomes the whole WHERE; whereExpr is updated so later columns
            // are ANDed onto it.
            if (whereExpr == null) {
                // "@" holds a raw condition in which "@." stands for the table prefix
                if ("@".equals(fieldName)) {
                    if (values.size() > 0) {
                        String condtext = values.get(0).toString();
                        // With no alias the table name is the prefix, so "@.org_id > 0" on table t
                        // becomes "t.org_id > 0". Only the first value in the list is used.
                        condtext = condtext.replaceAll("@\\.",
                                StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
                        // Held as an identifier so the printer writes the condition text verbatim
                        // instead of parsing it.
                        SQLExpr keyValue = new SQLIdentifierExpr(condtext);
                        queryBlock.setWhere(keyValue);
                        whereExpr = keyValue;
                    }
                } else {
                    // Column references are qualified with the alias when there is one, so they
                    // stay valid when the block joins several tables.
                    SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName
                            : tabAlias + "." + fieldName);
                    SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
                    // Every value is written as a quoted character literal, numbers included; a
                    // null entry becomes NULL in the list.
                    for (Object value : values) {
                        SQLValuableExpr expr = null;
                        if (value == null) {
                            expr = new SQLNullExpr();
                        } else if (value instanceof String) {
                            expr = new SQLCharExpr((String) value);
                        } else {
                            expr = new SQLCharExpr(value.toString());
                        }
                        keyValue.getTargetList().add(expr);
                    }
                    queryBlock.setWhere(keyValue);
                    whereExpr = keyValue;
                }

            } else {
                // Same raw-condition handling as above, but joined to the existing WHERE as (old
                // AND new).
                if ("@".equals(fieldName)) {
                    if (values.size() > 0) {
                        String condtext = values.get(0).toString();
                        condtext = condtext.replaceAll("@\\.",
                                StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
                        SQLExpr keyValue = new SQLIdentifierExpr(condtext);
                        SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
                        opCond.setLeft(whereExpr);
                        opCond.setOperator(SQLBinaryOperator.BooleanAnd);
                        opCond.setRight(keyValue);
                        queryBlock.setWhere(opCond);
                        whereExpr = opCond;
                    }
                } else {
                    SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName
                            : tabAlias + "." + fieldName);
                    SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
                    for (Object value : values) {
                        SQLValuableExpr expr = null;
                        if (value == null) {
                            expr = new SQLNullExpr();
                        } else if (value instanceof String) {
                            expr = new SQLCharExpr((String) value);
                        } else {
                            expr = new SQLCharExpr(value.toString());
                        }
                        keyValue.getTargetList().add(expr);
                    }

                    // The previous WHERE becomes the left side, so conditions nest to the left as
                    // ((w AND c1) AND c2).
                    SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
                    opCond.setLeft(whereExpr);
                    opCond.setOperator(SQLBinaryOperator.BooleanAnd);
                    opCond.setRight(keyValue);
                    queryBlock.setWhere(opCond);
                    whereExpr = opCond;
                }
            }
        }
    }

    // Adds filters for a table that sits inside a join. If the join hangs directly off a query
    // block, the conditions go into that block's WHERE. If it is nested in another join, they go
    // into this join's own ON condition. Under any other parent, nothing is written back.
    protected void onMySQLJoinTablePolicy(SQLJoinTableSource joinTableSource, String tabname, String tabAlias,
                                          Map<String, List<String>> rowPolicy) {

        // Unlike onQueryBlockPolicy, the tree is not touched until every column has been folded
        // into whereExpr; the single write happens after the loop.
        SQLExpr whereExpr = null;

        SQLObject sqlObject = joinTableSource.getParent();
        if (sqlObject instanceof MySqlSelectQueryBlock) {
            MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock) joinTableSource.getParent();
            whereExpr = queryBlock.getWhere();
        } else if (sqlObject instanceof SQLJoinTableSource) {
            // This uses the ON of this join, not of the enclosing one, so for FROM (a JOIN b ON x)
            // JOIN c a filter for a or b is ANDed onto x.
            whereExpr = joinTableSource.getCondition();
        }

        Set<String> fieldSet = rowPolicy.keySet();

        for (String fieldName : fieldSet) {

            List<String> values = rowPolicy.get(fieldName);
            if (values == null) {
                continue;
            }
            if (whereExpr == null) {
                if ("@".equals(fieldName)) {
                    // Only the first list entry is read as the raw condition, with "@." replaced
                    // by the alias or table prefix.
                    String condtext = values.get(0).toString();
                    condtext = condtext.replaceAll("@\\.",
                            StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");

                    SQLExpr keyValue = new SQLIdentifierExpr(condtext);
                    whereExpr = keyValue;

                } else {
                    // Qualified with the table's own alias, which keeps the reference valid even
                    // though the condition sits on the join rather than next to the table.
                    SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName
                            : tabAlias + "." + fieldName);
                    SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
                    for (Object value : values) {
                        SQLValuableExpr expr = null;
                        if (value == null) {
                            expr = new SQLNullExpr();
                        } else if (value instanceof String) {
                            expr = new SQLCharExpr((String) value);
                        } else {
                            expr = new SQLCharExpr(value.toString());
                        }
                        keyValue.getTargetList().add(expr);
                    }
                    whereExpr = keyValue;
                }

            } else {
                if ("@".equals(fieldName)) {
                    String condtext = values.get(0).toString();
                    condtext = condtext.replaceAll("@\\.",
                            StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");

                    SQLExpr keyValue = new SQLIdentifierExpr(condtext);

                    // Builds (previous AND raw condition); the previous expression may be the
                    // original WHERE or ON or conditions added earlier in this loop.
                    SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
                    opCond.setLeft(whereExpr);
                    opCond.setOperator(SQLBinaryOperator.BooleanAnd);
                    opCond.setRight(keyValue);
                    whereExpr = opCond;
                } else {
                    SQLExpr keyName = new SQLIdentifierExpr(StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName
                            : tabAlias + "." + fieldName);
                    SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
                    for (Object value : values) {
                        SQLValuableExpr expr = null;
                        if (value == null) {
                            expr = new SQLNullExpr();
                        } else if (value instanceof String) {
                            expr = new SQLCharExpr((String) value);
                        } else {
                            expr = new SQLCharExpr(value.toString());
                        }
                        keyValue.getTargetList().add(expr);
                    }
                    // ANDs the IN list onto what has been built so far; the result becomes the new
                    // left side for the next column.
                    SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
                    opCond.setLeft(whereExpr);
                    opCond.setOperator(SQLBinaryOperator.BooleanAnd);
                    opCond.setRight(keyValue);
                    whereExpr = opCond;
                }
            }
        }

        // The parent type is checked again here to pick where the combined expression is written
        // back.
        if (sqlObject instanceof MySqlSelectQueryBlock) {
            ((MySqlSelectQueryBlock) joinTableSource.getParent()).setWhere(whereExpr);
        } else if (sqlObject instanceof SQLJoinTableSource) {
            joinTableSource.setCondition(whereExpr);
        }
    }

    // Builds a new MappedStatement with the same id and command type but the rewritten SqlSource,
    // copying the listed settings. Only the first key property is carried over, and settings not
    // passed here get the builder's defaults.
    private MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {
        MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
                ms.getSqlCommandType());
        builder.resource(ms.getResource());
        builder.fetchSize(ms.getFetchSize());
        builder.statementType(ms.getStatementType());
        builder.keyGenerator(ms.getKeyGenerator());
        builder.keyProperty(ms.getKeyProperties() == null ? null : ms.getKeyProperties()[0]);
        builder.timeout(ms.getTimeout());
        builder.parameterMap(ms.getParameterMap());
        builder.resultMaps(ms.getResultMaps());
        builder.resultSetType(ms.getResultSetType());
        builder.cache(ms.getCache());
        builder.flushCacheRequired(ms.isFlushCacheRequired());
        builder.useCache(ms.isUseCache());
        return builder.build();
    }
}
