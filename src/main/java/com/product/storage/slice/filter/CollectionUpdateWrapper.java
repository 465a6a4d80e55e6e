/*
 * Adds the organization's partition condition to an UPDATE's WHERE clause when its table is
 * partitioned. It then renders the statement for the configured dialect and puts a copied
 * MappedStatement with that SQL into the intercepted invocation.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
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

public class CollectionUpdateWrapper extends CollectionDeleteWrapper {
	protected void onUpdateStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
		SQLUpdateStatement updateStmt = (SQLUpdateStatement) stmt;
		// The table name is passed as written; getPartionWhere removes backticks and lower-cases
		// it.
		String collectionName = updateStmt.getTableName().getSimpleName();

		SQLExpr newWhereExpr = new SQLBinaryOpExpr();
		/**
		 * 分片条件
		 */
		String authWhereSql = getPartionWhere(collectionName, null, organizationCode);
		
		// An empty condition, from an unpartitioned table or an organization without a split code,
		// leaves the WHERE clause untouched.
		if (!StringUtils.isEmpty(authWhereSql)) {
			SQLExpr authWhereExpr = getWhereInfo(authWhereSql);
			// An existing WHERE becomes the left side of an AND with the partition condition on
			// the right, so WHERE id = ? becomes id = ? AND shop_code = 'S01'; with no WHERE, the
			// partition condition stands alone.
			if (updateStmt.getWhere() != null) {
				SQLExpr whereExpr = updateStmt.getWhere();
				if (whereExpr != null) {
					((SQLBinaryOpExpr) newWhereExpr).setOperator(SQLBinaryOperator.BooleanAnd);
					((SQLBinaryOpExpr) newWhereExpr).setLeft(whereExpr);
					((SQLBinaryOpExpr) newWhereExpr).setRight(authWhereExpr);
				}
			} else {
				newWhereExpr = authWhereExpr;
			}
			
			updateStmt.setWhere(newWhereExpr);
		}
		
		// 改写Sql
		StringBuffer newSql = new StringBuffer();
		SQLASTOutputVisitor visitor = null;
		// Only mysql and oracle are rendered; any other value throws before the invocation
		// changes.
		if (getDbType().equals("mysql")) {
			visitor = new MySqlOutputVisitor(newSql);
		} else if (getDbType().equals("oracle")) {
			visitor = new OracleOutputVisitor(newSql);
		} else {
			throw new Exception("未识别的dbType");
		}

		visitor.visit(updateStmt);
		visitor.println();
		visitor.endVisit(updateStmt);

		SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
	    MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
	    invocation.getArgs()[0] = newMs;
	    
	    logJson.put("newSql", newSql.toString());
	    logger.info(String.format("newSQL --->%1$s", newSql.toString()));
	}
}
