/*
 * Rewrites a SELECT for an intercepted MyBatis query. The query tree is passed to getUnionSqlInfo
 * or getSqlInfo with the callback, their result is logged, and the statement is then rendered back
 * to SQL for the configured dialect. A copied MappedStatement with that SQL, and a BoundSql built
 * from it, replace the invocation arguments. The final SQL, parameters and trace value are logged.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;
import com.product.util.StaticVariable;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class CollectionSelectWrapper extends CollectionSliceWrapper {
	
	protected void onSelectStatement(Logger logger, String sqlStatement, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, ExecutorCallback callback) throws Throwable {
		SQLSelectStatement selectStmt = (SQLSelectStatement) stmt;

		logJson.put("selectSql", sqlStatement);
		// A UNION goes to getUnionSqlInfo starting at level 1; any other query is treated as a
		// single query block.
		if (selectStmt.getSelect().getQuery() instanceof SQLUnionQuery) {
			logJson.put("result", getUnionSqlInfo((SQLUnionQuery) selectStmt.getSelect().getQuery(), 1, callback));
		} else {
			logJson.put("result", getSqlInfo((SQLSelectQueryBlock) selectStmt.getSelect().getQuery(), callback));
		}
		
		// 改写Sql
		StringBuffer newSql = new StringBuffer();
		SQLASTOutputVisitor visitor = null;
		if (getDbType().equals("mysql")) {
			visitor = new MySqlOutputVisitor(newSql);
		} else if (getDbType().equals("oracle")) {
			visitor = new OracleOutputVisitor(newSql);
		} else {
			throw new Exception("未识别的dbType");
		}

		visitor.visit(selectStmt);
		visitor.println();
		visitor.endVisit(selectStmt);

		SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
	    MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
	    invocation.getArgs()[0] = newMs;
	    
	    logJson.put("newSql", newSql.toString());
	    
	    /** 执行 */
	    Object parameter = null;
	    // The parameter object sits at argument 1 when present and is used to build the new
	    // BoundSql, so the rewritten SQL is bound to the caller's parameter values.
	    if (invocation.getArgs().length > 1) {
		      parameter = invocation.getArgs()[1];
		}
	    BoundSql newBoundSql = newMs.getBoundSql(parameter);
	    
	    // Six arguments is the Executor.query overload that also carries a CacheKey and a
	    // BoundSql; there the prebuilt BoundSql is replaced too, so it matches the rewritten
	    // statement.
	    if (invocation.getArgs().length == 6) {
	    	invocation.getArgs()[ExecutorSliceWrapper.MAPPED_STATEMENT_INDEX] = newMs;
		    invocation.getArgs()[ExecutorSliceWrapper.BOUNDSQL_INDEX] = newBoundSql;
	    }

	    logJson.put("newSql", newSql.toString());
	    String newStatement = newBoundSql.getSql();
	    String trace = StaticVariable.get();
	    String message = String.format("nowSQL --->%1$s--->Params:%2$s--->Thread:%3$s",
	    								newStatement.replaceAll("[\\s]+", " "), 
	    								parameter == null ? "<none>" : JSON.toJSONString(parameter),
	    								StringUtils.isEmpty(trace) ? "<none>" : trace);
	    logger.info(message);
	}
}
