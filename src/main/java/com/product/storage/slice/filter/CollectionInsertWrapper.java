/*
 * Adds the organization's partition value to INSERT statements on partitioned tables, then
 * re-renders the statement and puts a copy of the MappedStatement carrying the new SQL into the
 * intercepted invocation. The table name is normalized and lower-cased to look up its partition
 * column in the collection map, and the organization code is looked up in the organization map.
 * When either lookup misses, the SQL is still re-rendered and swapped in, with the same content.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;

public class CollectionInsertWrapper extends CollectionUpdateWrapper {
	protected void onInsertStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String organizationCode) throws Throwable {
		SQLInsertStatement insertStmt = (SQLInsertStatement) stmt;
		String collectionName = SQLUtils.normalize(insertStmt.getTableName().getSimpleName());

		if (getCollectionMap().keySet().contains(collectionName.toLowerCase())) {
			String fieldName = getCollectionMap().get(collectionName.toLowerCase());
			if (getOrganizationMap().containsKey(organizationCode)) {
				// The split code is wrapped in single quotes so the identifier node renders as a
				// string literal; split code S01 yields 'S01'.
				String partionCode = String.format("'%1$s'", getOrganizationMap().get(organizationCode));
			    List<SQLExpr> fields = insertStmt.getColumns();
			    List<SQLInsertStatement.ValuesClause> valueList = insertStmt.getValuesList();   
			    boolean found = false;
			    int fndIndex = 0;
			    // Column names are compared case-insensitively as written; if the column appears
			    // more than once, the last match wins.
			    for (int i = 0; i< fields.size(); i++) {
			    	SQLExpr field = fields.get(i);
			    	if (fieldName.equalsIgnoreCase(field.toString())) {
			    		found = true;
			    		fndIndex = i;
			    	}
			    }
			    
			    if (found) {
			    	for (int i = 0; i < valueList.size(); i++) {
			    		SQLInsertStatement.ValuesClause dataRow = valueList.get(i);
			    		// Every row gets the organization's code, whatever value the caller
			    		// supplied; that value stays as COALESCE's second operand, so a ? keeps
			    		// its parameter.
			    		dataRow.getValues().set(fndIndex, new SQLMethodInvokeExpr("COALESCE", null, new SQLIdentifierExpr(partionCode), dataRow.getValues().get(fndIndex)));
			    	}
			    } else if (!fields.isEmpty() && insertStmt.getQuery() == null) {
			    	// Appending to the column list and to every row keeps each row the same length
			    	// as the column list. Without a column list, or from a SELECT, the statement
			    	// stays as written.
			    	fields.add(new SQLIdentifierExpr(fieldName));
			    	for (int i = 0; i < valueList.size(); i++) {
			    		SQLInsertStatement.ValuesClause dataRow = valueList.get(i);
			    		dataRow.getValues().add(new SQLIdentifierExpr(partionCode));
			    	}
			    }
			}
		}
		
		// 改写Sql
		StringBuffer newSql = new StringBuffer();
		SQLASTOutputVisitor visitor = null;
		// Only the dbType values mysql and oracle have an output visitor; any other value throws
		// before the invocation is changed.
		if (getDbType().equals("mysql")) {
			visitor = new MySqlOutputVisitor(newSql);
		} else if (getDbType().equals("oracle")) {
			visitor = new OracleOutputVisitor(newSql);
		} else {
			throw new Exception("未识别的dbType");
		}

		// The visitor writes into newSql; println adds a trailing line break, which the log line
		// below strips.
		visitor.visit(insertStmt);
		visitor.println();
		visitor.endVisit(insertStmt);

		// The new SqlSource is built from the rewritten text plus the original BoundSql, and
		// replacing argument 0 makes the rest of the call chain run the copied statement.
		SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
	    MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
	    invocation.getArgs()[0] = newMs;
	    
	    logJson.put("newSql", newSql.toString());
	    logger.info(String.format("newSQL --->%1$s", newSql.toString().replaceAll("[\\n]", "")));		
	}
}
