/*
 * Supplies a JDBC-backed service setup for the component tests. SvcItem maps svc_item and carries
 * a unique-key rule, bean validation, a table lookup into svc_dept and a remote lookup, each bound
 * to particular operations. SvcItemService is registered as a bean over the "StorageOperation"
 * template, while SvcMapService, whose rows are plain JSONObjects, is built by callers for any
 * table. reset recreates both tables and seeds two departments, and session() gives an
 * enterprise-7 session.
 */
package com.product.component;

import com.product.annotation.ReferQuery;
import com.product.annotation.ReferService;
import com.product.annotation.UniqueKey;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;

/** A service built on the framework: svc_item (+ svc_dept it refers to) and svc_dict. */
@TestConfiguration
public class SvcTestConfig {
	/**
	 * On insert and update, the pair entId plus code must not already exist in svc_item, with id
	 * as the primary key. The message fills {code} from the row.
	 */
	@UniqueKey(table = "svc_item", keys = {"entId", "code"}, primaryKey = "id",
			operationFlags = {OperationFlag.Insert, OperationFlag.Update}, message = "code {code} taken")
	public static class SvcItem {
		public Long id;
		public Long entId;
		@NotBlank(message = "code blank")
		public String code;
		public String name;
		@Min(value = 0, message = "qty below 0")
		public Integer qty;
		public String deptCode;
		// On insert and query, the row's deptCode is matched against svc_dept and that row's
		// deptName is copied in. With the seeded rows, deptCode "D1" gives "Sales".
		@ReferQuery(table = "svc_dept", query = "{\"deptCode\":\"$deptCode\"}", set = "{\"deptName\":\"deptName\"}",
				operationFlags = {OperationFlag.Insert, OperationFlag.Query})
		public String deptName;
		// Only on update, the deptCode is sent as "dept" to the /dept path under svc.refer.url,
		// which defaults to port 1 on 127.0.0.1. The answer's "title" is copied into remark.
		@ReferService(url = "${svc.refer.url:http://127.0.0.1:1}/dept", query = "{\"dept\":\"$deptCode\"}",
				set = "{\"remark\":\"title\"}", operationFlags = {OperationFlag.Update})
		public String remark;
	}

	public static class SvcItemService extends JDBCCompomentServiceImpl<SvcItem> {
		public SvcItemService(FMybatisTemplate template, String table) {
			super(template, table, "id");
		}

		@Override
		protected Document onBeforeRowInsert(Query query, Update update) {
			return onDefaultRowInsert(query, update);
		}
	}

	/** Rows as they are in the table (bean type JSONObject). */
	public static class SvcMapService extends JDBCCompomentServiceImpl<com.alibaba.fastjson.JSONObject> {
		public SvcMapService(FMybatisTemplate template, String table) {
			super(template, table, "id");
		}

		@Override
		protected Document onBeforeRowInsert(Query query, Update update) {
			return onDefaultRowInsert(query, update);
		}
	}

	/**
	 * Only svc_item gets a bean; other tables go through SvcMapService built by hand.
	 */
	@Bean
	public SvcItemService svcItemService(@Qualifier("StorageOperation") FMybatisTemplate template) {
		return new SvcItemService(template, "svc_item");
	}

	public static ServiceSession session() {
		ServiceSession session = new ServiceSession();
		// Enterprise 7 matches the entId the tables' rows are seeded with.
		session.setEnt_id(7);
		return session;
	}

	public static void reset(JdbcTemplate jdbc) {
		jdbc.execute("DROP TABLE IF EXISTS svc_item");
		// An insert that leaves out name gets 'new' from the column default, because the column is
		// NOT NULL.
		jdbc.execute("CREATE TABLE svc_item (id BIGINT PRIMARY KEY, entId BIGINT, code VARCHAR(32), name VARCHAR(64) NOT NULL DEFAULT 'new', qty INT,"
				+ " deptCode VARCHAR(32), deptName VARCHAR(64), remark VARCHAR(64))");
		jdbc.execute("DROP TABLE IF EXISTS svc_dept");
		jdbc.execute("CREATE TABLE svc_dept (deptCode VARCHAR(32) PRIMARY KEY, deptName VARCHAR(64))");
		// Gives the lookup on deptCode two rows to find: D1 is Sales and D2 is Stock.
		jdbc.execute("INSERT INTO svc_dept VALUES ('D1','Sales'),('D2','Stock')");
	}
}
