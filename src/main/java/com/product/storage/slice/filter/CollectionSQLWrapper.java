/*
 * Shared druid helpers for the partition rewriters: collecting table names, parsing condition
 * text, appending a per-table condition from an ExecutorCallback to each select block (recursing
 * through unions), and cloning a MappedStatement around new SQL. dbType picks the dialect for
 * every parse and print. getSqlInfo and getUnionSqlInfo change the AST they are given in place and
 * return JSON that records what was appended.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.springframework.util.StringUtils;

/**
 * 分片改写用到的SQL解析工具(druid)
 */
public class CollectionSQLWrapper {

    /**
     * 数据库类型，mysql 或 oracle(插件属性 dbType)
     */
    String dbType = "mysql";

    protected String getDbType() {
        return dbType;
    }

    /**
     * SQL 中出现的全部表名(含子查询、联合查询、更新/删除/插入的目标表)
     */
    protected List<String> getTableNames(String sql) {
        List<String> tableNames = new ArrayList<String>();
        DbType type = DbType.of(getDbType());
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, type);
        SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(type);
        for (SQLStatement stmt : stmtList) {
            stmt.accept(visitor);
        }
        // Tables are keys of the visitor's map, so a table named twice in the SQL is listed once.
        for (TableStat.Name name : visitor.getTables().keySet()) {
            tableNames.add(name.getName());
        }
        return tableNames;
    }

    /**
     * 条件文本转为表达式
     */
    protected SQLExpr getWhereInfo(String whereSql) {
        // Parsed in the same dialect as the statement it will be joined into.
        return SQLUtils.toSQLExpr(whereSql, DbType.of(getDbType()));
    }

    /**
     * 联合查询逐层改写：每个分支的查询块都追加分片条件
     *
     * @return 各分支的改写信息
     */
    protected JSONObject getUnionSqlInfo(SQLUnionQuery query, int level, ExecutorCallback callback) {
        JSONObject info = new JSONObject();
        // level is the depth passed by the caller, raised by one for each nested union.
        info.put("level", level);
        info.put("operator", String.valueOf(query.getOperator()));
        JSONArray items = new JSONArray();
        // Branches that are neither a union nor a plain query block get no condition.
        for (SQLSelectQuery item : query.getRelations()) {
            if (item instanceof SQLUnionQuery) {
                items.add(getUnionSqlInfo((SQLUnionQuery) item, level + 1, callback));
            } else if (item instanceof SQLSelectQueryBlock) {
                items.add(getSqlInfo((SQLSelectQueryBlock) item, callback));
            }
        }
        info.put("union", items);
        return info;
    }

    /**
     * 查询块改写：FROM 中每张表(含关联表、子查询中的表)追加回调给出的条件。
     * 主表的条件并入 WHERE，关联表的条件并入其 ON 条件(逗号关联并入 WHERE)。
     *
     * @return 每张表的名称、别名与追加的条件
     */
    protected JSONObject getSqlInfo(SQLSelectQueryBlock queryBlock, final ExecutorCallback callback) {
        final JSONArray tables = new JSONArray();
        // Returning true lets the visitor descend, so each nested query block (subqueries in FROM,
        // WHERE or the select list) gets its conditions in its own WHERE or ON.
        queryBlock.accept(new SQLASTVisitorAdapter() {
            public boolean visit(SQLSelectQueryBlock block) {
                SQLTableSource from = block.getFrom();
                onTableSource(block, from, null, from instanceof SQLJoinTableSource, callback, tables);
                return true;
            }
        });
        JSONObject info = new JSONObject();
        info.put("tables", tables);
        // Read after the visitor ran, so it already shows the conditions appended to this block.
        info.put("where", queryBlock.getWhere() == null ? null : SQLUtils.toSQLString(queryBlock.getWhere(), DbType.of(getDbType())));
        return info;
    }

    /**
     * join is the join whose ON receives the table's condition, or null for the block's WHERE;
     * joined tells whether the FROM is a join at all.
     */
    private void onTableSource(SQLSelectQueryBlock block, SQLTableSource tableSource, SQLJoinTableSource join,
                               boolean joined, ExecutorCallback callback, JSONArray tables) {
        if (tableSource instanceof SQLJoinTableSource) {
            SQLJoinTableSource joinSource = (SQLJoinTableSource) tableSource;
            SQLJoinTableSource.JoinType joinType = joinSource.getJoinType();
            boolean toWhere = joinType == SQLJoinTableSource.JoinType.COMMA
                    || joinType == SQLJoinTableSource.JoinType.CROSS_JOIN;
            // 外关联中被关联一侧的条件放入 ON，保留一侧的条件沿用上层去处
            boolean rightJoin = joinType == SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN;
            // Example: a LEFT JOIN b puts a's condition in WHERE and b's in this ON; a RIGHT JOIN
            // b does the reverse; a, b puts both in WHERE.
            onTableSource(block, joinSource.getLeft(), rightJoin ? joinSource : join, joined, callback, tables);
            onTableSource(block, joinSource.getRight(), toWhere || rightJoin ? join : joinSource, joined, callback, tables);
        } else if (tableSource instanceof SQLExprTableSource && ((SQLExprTableSource) tableSource).getTableName() != null) {
            SQLExprTableSource exprSource = (SQLExprTableSource) tableSource;
            String tableName = SQLUtils.normalize(exprSource.getTableName());
            String alias = exprSource.getAlias();
            // 关联查询中无别名的表以表名限定字段
            if (StringUtils.isEmpty(alias) && joined) {
                // E.g. in orders o JOIN items, items gets alias items; a single-table FROM without
                // an alias passes null.
                alias = exprSource.getExpr().toString();
            }
            String whereSql = callback.onTableWhere(tableName, alias);
            if (!StringUtils.isEmpty(whereSql)) {
                SQLExpr whereExpr = getWhereInfo(whereSql);
                if (join != null) {
                    // Both addCondition and addWhere below AND the new condition with any existing
                    // one.
                    join.addCondition(whereExpr);
                } else {
                    block.addWhere(whereExpr);
                }
            }
            // Recorded even when the condition is empty, so the info lists every named table.
            JSONObject table = new JSONObject();
            table.put("table", tableName);
            table.put("alias", alias);
            table.put("where", whereSql);
            tables.add(table);
        }
    }

    /**
     * 以新的 SqlSource 复制 MappedStatement
     */
    protected MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {
        // The copy keeps the original id, keys, caches and result maps, so caching, key generation
        // and result mapping behave as before.
        MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
                ms.getSqlCommandType());
        builder.resource(ms.getResource());
        builder.fetchSize(ms.getFetchSize());
        builder.statementType(ms.getStatementType());
        builder.keyGenerator(ms.getKeyGenerator());
        // The builder takes comma-separated key lists while the statement returns arrays, hence
        // the join; null stays null.
        builder.keyProperty(ms.getKeyProperties() == null ? null : String.join(",", ms.getKeyProperties()));
        builder.keyColumn(ms.getKeyColumns() == null ? null : String.join(",", ms.getKeyColumns()));
        builder.timeout(ms.getTimeout());
        builder.parameterMap(ms.getParameterMap());
        builder.resultMaps(ms.getResultMaps());
        builder.resultSetType(ms.getResultSetType());
        builder.cache(ms.getCache());
        builder.flushCacheRequired(ms.isFlushCacheRequired());
        builder.useCache(ms.isUseCache());
        builder.databaseId(ms.getDatabaseId());
        builder.lang(ms.getLang());
        return builder.build();
    }
}
