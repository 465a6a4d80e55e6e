/*
 * Integration tests of the SvcTestConfig service, a JDBCCompomentServiceImpl over svc_item, in a
 * Spring Boot context with a JdbcTemplate. They cover CRUD with query operators and paging,
 * upsert, the unique-key and verification plugins, ReferQuery lookups, a remote refer service and
 * export URL building. Each test starts from SvcTestConfig.reset, and rows() asserts returncode 0
 * before taking the svc_item array from the data. Rows written through the service get the
 * session's entId 7, and onQuery shows only those rows, while dataQuery does not filter by entId.
 */
package com.product.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.ExampleApplication;
import com.product.annotation.ReferQuery;
import com.product.component.SvcTestConfig.SvcItem;
import com.product.component.SvcTestConfig.SvcItemService;
import com.product.exception.ServiceException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;

/** The component service of a framework user over MariaDB, with its plugins. */
@SpringBootTest(classes = {ExampleApplication.class, SvcTestConfig.class})
class JDBCCompomentServiceImplTest {
	@Autowired
	SvcItemService service;
	@Autowired
	@Qualifier("JdbcTemplate")
	JdbcTemplate jdbc;
	ServiceSession session = SvcTestConfig.session();

	@BeforeEach
	void reset() {
		SvcTestConfig.reset(jdbc);
	}

	static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	// The .as text puts the response data into the failure message when the returncode isn't 0.
	JSONArray rows(ServiceResponse resp) {
		assertThat(resp.getReturncode()).as("%s", resp.getData()).isEqualTo("0");
		return ((JSONObject) resp.getData()).getJSONArray("svc_item");
	}

	List<String> codes(String params) {
		// Keeps the codes in result order, so callers check order as well as content.
		return rows(service.onQuery(session, json(params))).toJavaList(SvcItem.class).stream().map(i -> i.code).toList();
	}

	@Test
	void crud() throws Exception {
		// One row may be passed flat, or several as an array under the table name; the text qty
		// '9' is stored as the integer 9.
		rows(service.onInsert(session, json("{'id':1,'code':'A','name':'apple','qty':5}")));
		rows(service.onInsert(session, json("{'svc_item':[{'id':2,'code':'B','name':'banana','qty':'9'},{'id':3,'code':'C','name':'cherry','qty':1}]}")));
		// Written directly with entId 8, so onQuery with the session's entId 7 never returns it,
		// while dataQuery below does.
		jdbc.update("INSERT INTO svc_item (id, entId, code, qty) VALUES (4, 8, 'X', 100)");
		assertThat(jdbc.queryForObject("SELECT qty FROM svc_item WHERE id=2", Integer.class)).isEqualTo(9);

		assertThat(codes("{'code':'B'}")).containsExactly("B");
		// An array value matches any of its elements; order_field sorts ascending unless
		// order_direction is desc.
		assertThat(codes("{'code':['A','C'],'order_field':'code'}")).containsExactly("A", "C");
		// Only A (qty 5) and B (qty 9) exceed 3, and desc puts B first.
		assertThat(codes("{'qty':{'>':3},'order_field':'qty','order_direction':'desc'}")).containsExactly("B", "A");
		// The like pattern is used as given, and only banana contains "an".
		assertThat(codes("{'name':{'like':'%an%'}}")).containsExactly("B");
		// Page 2 of size 2 ordered by code is the third row, C; total_results counts all 3 rows,
		// and fields limits the columns, so name comes back as null.
		ServiceResponse page = service.onQuery(session, json("{'page_no':2,'page_size':2,'order_field':'code','fields':'id,code'}"));
		assertThat(codes("{'page_no':2,'page_size':2,'order_field':'code'}")).containsExactly("C");
		assertThat(((JSONObject) page.getData()).getLongValue("total_results")).isEqualTo(3);
		assertThat(rows(page).getJSONObject(0)).containsEntry("code", "C").containsEntry("name", null);
		// parsePage's pair: "limit" holds the rows skipped, "offset" the page size
		assertThat(codes("{'limit':1,'offset':1,'order_field':'code'}")).containsExactly("B");

		rows(service.onUpdate(session, json("{'id':1,'code':'A','name':'apricot'}")));
		// With upsert off, an update of the missing id 5 changes nothing and reports total_results
		// 0; with it on, the same update inserts the row.
		service.setUpsert(false);
		assertThat(((JSONObject) service.onUpdate(session, json("{'id':5,'code':'E'}")).getData()).getIntValue("total_results")).isZero();
		service.setUpsert(true);
		rows(service.onUpdate(session, json("{'id':5,'code':'E','name':'elder'}")));
		// entId 7 leaves out X; the four names show A's rename and the upserted row 5.
		assertThat(jdbc.queryForList("SELECT name FROM svc_item WHERE entId=7 ORDER BY id", String.class))
				.containsExactly("apricot", "banana", "cherry", "elder");
		rows(service.onDelete(session, json("{'id':3}")));
		assertThat(codes("{}")).containsExactly("A", "B", "E");
		// An update without the key id is refused with returncode 10005.
		assertThat(service.onUpdate(session, json("{'name':'nokey'}")).getReturncode()).isEqualTo("10005");

		// Id 4 exists but has entId 8, so getBeanById gives null; with no id at all it throws a
		// ServiceException with code 10005.
		assertThat(service.getBeanById(session, service.getTemplate(), json("{'id':2}")).name).isEqualTo("banana");
		assertThat(service.getBeanById(session, service.getTemplate(), json("{'id':4}"))).isNull();
		assertThatThrownBy(() -> service.getBeanById(session, service.getTemplate(), json("{}")))
				.isInstanceOfSatisfying(ServiceException.class, e -> assertThat(e.getCode()).isEqualTo("10005"));

		// qty >= 9 matches B and X, the entId 8 row, so dataQuery applies no entId filter; it also
		// accepts a Query built from Criteria, and dataQueryFirst gives null when nothing matches.
		assertThat(service.dataQuery(session, json("{'qty':{'>=':9}}"))).extracting(i -> i.code).containsExactlyInAnyOrder("B", "X");
		assertThat(service.dataQueryFirst(session, json("{'code':'X'}")).entId).isEqualTo(8L);
		assertThat(service.dataQuery(session, new Query(Criteria.where("entId").is(8)))).hasSize(1);
		assertThat(service.dataQueryFirst(session, new Query(Criteria.where("code").is("Z")))).isNull();

		jdbc.execute("CREATE TABLE IF NOT EXISTS tagurl (tag VARCHAR(64) PRIMARY KEY, url VARCHAR(255), tname VARCHAR(64))");
		jdbc.update("DELETE FROM tagurl WHERE tag='svc_tag'");
		jdbc.update("INSERT INTO tagurl VALUES ('svc_tag','http://h/x?a=1','Items')");
		// The tagurl row supplies url and tname; the token is appended with & because the url
		// already holds a query.
		assertThat(json(service.onBeforeExportData("{'tag':'svc_tag','token':'t'}")))
				.containsEntry("url", "http://h/x?a=1&token=t").containsEntry("tname", "Items");
		jdbc.update("DELETE FROM tagurl WHERE tag='svc_tag'");
		// With the tag row deleted and no token given, the call throws.
		assertThatThrownBy(() -> service.onBeforeExportData("{'tag':'svc_tag'}")).isInstanceOf(Exception.class);
	}

	@Test
	void uniqueKey() {
		rows(service.onInsert(session, json("{'id':1,'code':'A'}")));
		// A second row with the taken code A is refused with the data "code A taken", and nothing
		// is written.
		ServiceResponse dup = service.onInsert(session, json("{'id':2,'code':'A'}"));
		assertThat(dup.getReturncode()).isNotEqualTo("0");
		assertThat(dup.getData()).isEqualTo("code A taken");
		// Updating row 1 with its own code A does not count as a clash.
		rows(service.onUpdate(session, json("{'id':1,'code':'A','name':'kept'}")));
		assertThat(jdbc.queryForList("SELECT name FROM svc_item", String.class)).containsExactly("kept");
		// an update without the code cannot clash with the other row
		rows(service.onInsert(session, json("{'id':2,'code':'B'}")));
		rows(service.onUpdate(session, json("{'id':1,'name':'renamed'}")));
	}

	// A bean for a second service on the same table; deptName is looked up in svc_dept on query
	// only, matching the row's deptCode and the fixed name Stock, and its deptName is copied back.
	public static class FixedRefer {
		public Long id;
		public String deptCode;
		@ReferQuery(table = "svc_dept", query = "{\"deptCode\":\"$deptCode\",\"deptName\":\"Stock\"}",
				set = "{\"deptName\":\"deptName\"}", operationFlags = {OperationFlag.Query})
		public String deptName;
	}

	@Test
	void referQuery() {
		// The insert fills deptName through SvcItem's lookup; D1 is Sales in svc_dept at this
		// point.
		rows(service.onInsert(session, json("{'id':1,'code':'A','deptCode':'D1'}")));
		assertThat(jdbc.queryForObject("SELECT deptName FROM svc_item WHERE id=1", String.class)).isEqualTo("Sales");
		jdbc.update("UPDATE svc_dept SET deptName='Sales2' WHERE deptCode='D1'");
		// Rows 2 and 3 are written directly, yet the query fills deptName from the current
		// svc_dept values: Sales2 for D1 and Stock for D2.
		jdbc.update("INSERT INTO svc_item (id, entId, code, deptCode) VALUES (2, 7, 'B', 'D2'), (3, 7, 'C', 'D1')");
		JSONArray list = rows(service.onQuery(session, json("{'order_field':'id'}")));
		assertThat(list.toJavaList(SvcItem.class)).extracting(i -> i.deptName).containsExactly("Sales2", "Stock", "Sales2");
		// through StorageQuery, which got the plugin list before the plugins were added
		assertThat(service.dataQueryFirst(session, json("{'code':'B'}")).deptName).isEqualTo("Stock");
		// a fixed value in the query of a list lookup: only D2 is the Stock department
		JDBCCompomentServiceImpl<FixedRefer> fixed = new JDBCCompomentServiceImpl<FixedRefer>(service.getTemplate(), "svc_item", "id") {
			@Override
			protected Document onBeforeRowInsert(Query query, Update update) {
				return onDefaultRowInsert(query, update);
			}
		};
		list = rows(fixed.onQuery(session, json("{'order_field':'id'}")));
		// Only D2's department is named Stock, so rows 1 and 3 with D1 get null.
		assertThat(list.toJavaList(FixedRefer.class)).extracting(i -> i.deptName).containsExactly(null, "Stock", null);
	}

	@Test
	void referService() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads dept from the posted JSON and answers returncode 0 with the title T-<dept>.
		server.createContext("/dept", ex -> {
			String dept = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("dept");
			byte[] out = ("{'returncode':'0','data':{'title':'T-" + dept + "'}}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		// The refer call takes its base URL from this system property; it is cleared in finally,
		// so later tests don't reach the stopped server.
		System.setProperty("svc.refer.url", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			rows(service.onInsert(session, json("{'id':1,'code':'A'}")));
			// Setting deptCode to D2 makes the service call the server and store the returned
			// title T-D2 in remark.
			rows(service.onUpdate(session, json("{'svc_item':[{'id':1,'deptCode':'D2'}]}")));
			assertThat(jdbc.queryForObject("SELECT remark FROM svc_item WHERE id=1", String.class)).isEqualTo("T-D2");
		} finally {
			System.clearProperty("svc.refer.url");
			server.stop(0);
		}
	}

	@Test
	void verification() {
		// A batch with one invalid row, qty -1, is refused as a whole: the message names the
		// column and the rule, and the count shows that row 1 was not written either.
		ServiceResponse resp = service.onInsert(session, json("{'svc_item':[{'id':1,'code':'A','qty':1},{'id':2,'code':'B','qty':-1}]}"));
		assertThat(resp.getReturncode()).isNotEqualTo("0");
		assertThat(resp.getData()).isEqualTo("qty qty below 0");
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM svc_item", Integer.class)).isZero();
		// A missing code fails the blank check on insert.
		assertThat(service.onInsert(session, json("{'id':1,'qty':1}")).getData()).isEqualTo("code code blank");
		// an update is checked on the columns it carries
		rows(service.onInsert(session, json("{'id':1,'code':'A','qty':8}")));
		rows(service.onUpdate(session, json("{'id':1,'qty':9}")));
		// The update with -5 is refused, and the stored qty stays 9.
		assertThat(service.onUpdate(session, json("{'id':1,'qty':-5}")).getData()).isEqualTo("qty qty below 0");
		assertThat(jdbc.queryForObject("SELECT qty FROM svc_item WHERE id=1", Integer.class)).isEqualTo(9);
	}
}
