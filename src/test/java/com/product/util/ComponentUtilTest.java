/*
 * Checks the static helpers of ComponentUtil and ServiceComUtil over SvcItemService, with the
 * session from SvcTestConfig. serviceHelpers resets svc_item, inserts four enterprise-7 rows (ids
 * 1 to 4) through the helpers and one enterprise-8 row by JDBC, then runs reads, doOne and
 * doForEach, and updates in an order that depends on those rows. The variants that take a false
 * flag also reach the enterprise-8 row. plainHelpers checks the JSON, paging, null-removal and
 * creator helpers, which need no database.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.ExampleApplication;
import com.product.component.SvcTestConfig;
import com.product.component.SvcTestConfig.SvcItem;
import com.product.component.SvcTestConfig.SvcItemService;
import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceSession;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;

/** ComponentUtil and ServiceComUtil over a framework user's service. */
@SpringBootTest(classes = {ExampleApplication.class, SvcTestConfig.class})
class ComponentUtilTest {
	@Autowired
	SvcItemService service;
	@Autowired
	@Qualifier("JdbcTemplate")
	JdbcTemplate jdbc;
	// Built once per test instance; plainHelpers sets user fields on it.
	ServiceSession session = SvcTestConfig.session();

	// Every row built here belongs to enterprise 7.
	static SvcItem item(long id, String code, int qty) {
		SvcItem item = new SvcItem();
		item.id = id;
		item.entId = 7L;
		item.code = code;
		item.qty = qty;
		return item;
	}

	static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	@Test
	void serviceHelpers() {
		SvcTestConfig.reset(jdbc);
		ComponentUtil.insert(service, session, item(1, "A", 5));
		ServiceComUtil.insert(service, session, List.of(item(2, "B", 9), item(3, "C", 1)));
		ServiceComUtil.insert(service, session, item(4, "D", 2));
		// Row 5 belongs to enterprise 8 and shares code A with row 1.
		jdbc.update("INSERT INTO svc_item (id, entId, code, qty) VALUES (5, 8, 'A', 50)");

		assertThat(ComponentUtil.getById(service, session, "1").code).isEqualTo("A");
		// Row 1 was inserted with no name, yet "new" is stored, so the insert path fills that
		// column.
		assertThat(jdbc.queryForObject("SELECT name FROM svc_item WHERE id=1", String.class)).isEqualTo("new");
		// The enterprise-8 row is not found by the default lookup, but it is found with false on
		// the next line.
		assertThat(ServiceComUtil.getById(service, session, "5")).isNull();
		assertThat(ComponentUtil.getById(service, session, "5", false).qty).isEqualTo(50);
		assertThat(ComponentUtil.getT(service, session, json("{'code':'B'}")).id).isEqualTo(2L);
		// A list value matches as IN; only C exists.
		assertThat(ServiceComUtil.getT(service, session, json("{'code':['C','Z']}")).id).isEqualTo(3L);
		assertThatThrownBy(() -> ServiceComUtil.getT(service, session, json("{'code':'Z'}"))).isInstanceOf(NotDataRuntimeException.class);
		// Highest qty among enterprise-7 rows is 9 (B); row 5's qty of 50 is not considered.
		assertThat(ComponentUtil.getFirst(service, session, Sort.by(Sort.Direction.DESC, "qty"), json("{}")).code).isEqualTo("B");
		assertThat(ServiceComUtil.getFirst(service, session, Sort.by("qty"), json("{}"), false).code).isEqualTo("C");
		// Codes A and C among enterprise-7 rows are ids 1 and 3; row 5 is excluded.
		assertThat(ComponentUtil.listT(service, session, Sort.by("id"), json("{'code':['A','C']}"))).extracting(i -> i.id).containsExactly(1L, 3L);
		assertThat(ServiceComUtil.listT(service, session, json("{'code':'A'}"))).hasSize(1);
		assertThat(ComponentUtil.count(service, session, json("{}"))).isEqualTo(4);
		// With false, code A counts rows 1 and 5, giving 2.
		assertThat(ServiceComUtil.count(service, session, json("{'code':'A'}"), false)).isEqualTo(2);

		// doOne returns a result whose data holds the row under the table name, after the callback
		// has changed it.
		JSONObject one = (JSONObject) ComponentUtil.doOne(service, session, json("{'code':'A'}"), row -> row.put("seen", 1)).getData();
		assertThat(one.getJSONObject("svc_item")).containsEntry("code", "A").containsEntry("seen", 1);
		assertThatThrownBy(() -> ComponentUtil.doOne(service, session, json("{'code':'Z'}"))).isInstanceOf(NotDataRuntimeException.class);
		// An empty filter, which matches all four rows, fails with ServiceRuntimeException.
		assertThatThrownBy(() -> ComponentUtil.doOne(service, session, json("{}"))).isInstanceOf(ServiceRuntimeException.class);
		// doForEach sorts by order_field, reports total_results, and passes each row's zero-based
		// index, so the fourth row gets i = 3.
		JSONObject all = (JSONObject) ServiceComUtil.doForEach(service, session, json("{'order_field':'id'}"), (i, row) -> row.put("i", i)).getData();
		assertThat(all.getLongValue("total_results")).isEqualTo(4);
		assertThat(all.getJSONArray("svc_item").getJSONObject(3)).containsEntry("i", 3);
		// When nothing matches, doForEach still returns non-null data.
		assertThat(ComponentUtil.doForEach(service, session, json("{'code':'Z'}"), (i, row) -> { }).getData()).isNotNull();

		SvcItem a = item(1, "A", 6);
		ComponentUtil.update(service, session, a);
		ServiceComUtil.update(service, session, List.of(item(2, "B", 8), item(3, "C", 7)));
		// Rows 1 to 3 take their new quantities; row 4 keeps 2.
		assertThat(jdbc.queryForList("SELECT qty FROM svc_item WHERE entId=7 ORDER BY id", Integer.class)).containsExactly(6, 8, 7, 2);
	}

	@Test
	void plainHelpers() {
		JSONObject src = json("{'a':1,'b':null,'c':3}");
		// Keeps the null-valued key b but skips x, which the source lacks.
		assertThat(ComponentUtil.jsonCopy(src, "a", "b", "x")).containsOnlyKeys("a", "b");
		JSONObject page = json("{'page_no':3,'page_size':20}");
		ComponentUtil.parsePage(page);
		// Worked: page 3 of size 20 puts (3−1)×20 = 40 in "limit" and the page size 20 in
		// "offset".
		assertThat(page).containsEntry("limit", 40).containsEntry("offset", 20);
		page = json("{'page_no':0,'page_size':0}");
		ServiceComUtil.parsePage(page);
		// Page 0 of size 0 puts 0 in "limit" and the default page size in "offset".
		assertThat(page).containsEntry("limit", 0).containsEntry("offset", com.product.model.BeanConstant.QueryPage.DEFAULT_PAGESIZE);
		JSONObject map = json("{'a':'','b':0,'LIKE':'%%','n':{'x':null},'l':[],'k':' '}");
		ComponentUtil.mapRemoveNull(map);
		// ComponentUtil drops the empty string, the bare "%%" LIKE and the map whose values are
		// all null, but keeps 0, the empty list and a blank space.
		assertThat(map).containsOnlyKeys("b", "l", "k");
		ServiceComUtil.mapRemoveNull(map);
		// ServiceComUtil's version also drops the empty list.
		assertThat(map).containsOnlyKeys("b", "k");
		session.setUser_code("u01");
		session.setUser_name("ops");
		// The creator is formatted as "[user_code]user_name".
		assertThat(ServiceComUtil.getCreator(session)).isEqualTo("[u01]ops");
	}
}
