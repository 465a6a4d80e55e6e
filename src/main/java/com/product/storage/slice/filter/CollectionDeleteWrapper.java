/*
 * Confines a parsed DELETE to one organization's partition. The partition condition for the target
 * table is ANDed into the WHERE, and the tree is printed back to SQL in the configured dialect. A
 * copy of the MappedStatement carrying that SQL then replaces the invocation's first argument, so
 * the executor runs the rewritten statement.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Restricts DELETE statements to the organization's partition by extending the WHERE clause.
 */
public class CollectionDeleteWrapper extends CollectionSelectWrapper {
	protected void onDeleteStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
		SQLDeleteStatement deleteStmt = (SQLDeleteStatement) stmt;
		String collectionName = SQLUtils.normalize(deleteStmt.getTableName().getSimpleName());

		/**
		 * 分片条件
		 */
		String authWhereSql = getPartionWhere(collectionName, deleteStmt.getAlias(), organizationCode);

		// An empty condition means the table is not partitioned; the statement is still printed
		// and swapped in unchanged.
		if (!StringUtils.isEmpty(authWhereSql)) {
			SQLExpr authWhereExpr = getWhereInfo(authWhereSql);
			SQLExpr whereExpr = deleteStmt.getWhere();
			if (whereExpr != null) {
				// With an existing WHERE the two are joined, e.g. WHERE id = ? becomes id = ? AND
				// the partition condition.
				deleteStmt.setWhere(new SQLBinaryOpExpr(whereExpr, SQLBinaryOperator.BooleanAnd, authWhereExpr));
			} else {
				deleteStmt.setWhere(authWhereExpr);
			}
		}

		// 改写Sql
		StringBuffer newSql = new StringBuffer();
		SQLASTOutputVisitor visitor = null;
		if (getDbType().equals("mysql")) {
			visitor = new MySqlOutputVisitor(newSql);
		} else if (getDbType().equals("oracle")) {
			visitor = new OracleOutputVisitor(newSql);
		} else {
			// Any other dbType ends the rewrite here; ExecutorSliceWrapper catches the exception
			// and runs the original statement.
			throw new Exception("未识别的dbType");
		}

		deleteStmt.accept(visitor);

		SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
		MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
		// Only the MappedStatement argument changes; the parameters stay those of the original
		// BoundSql through FtSqlSource.
		invocation.getArgs()[0] = newMs;

		logJson.put("newSql", newSql.toString());
		logger.info(String.format("newSQL --->%1$s", newSql.toString()));
	}
}
