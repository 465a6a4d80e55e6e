/*
 * Stores JSON rows in Redis through a RedisCompomentServiceImpl subclass and checks both the
 * service answers and the raw keys it leaves behind. Each row is expected as a hash at
 * "rtest_row:<id>" with an expiry, and each indexed field value as a set such as
 * "rtest_row:status:1" holding ids. The first test runs insert, filtered and paged queries, totals
 * and delete through the onXxx entry points. The second drives onUpsert directly to check
 * insert-only values and index moves. Every test starts and ends with no "rtest_row" keys, and
 * with a fresh service.
 */
package com.product.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.efuture.redis.component.RedisClient;
import com.example.ExampleApplication;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * A Redis component service (the program's StringRedisTemplate under a RedisClient).
 */
@SpringBootTest(classes = ExampleApplication.class,
		properties = {"spring.application.name=rtest-app", "redis.message.channel=rtest.channel"})
class RedisCompomentServiceImplTest {
	// Serves as the key prefix, as the array name in insert params and as the array name in query
	// results.
	static final String C = "rtest_row";

	// Keys rows by "id" and hands the base class a RedisClient built on the autowired
	// StringRedisTemplate.
	static class RowService extends RedisCompomentServiceImpl<JSONObject> {
		final RedisClient client;

		RowService(StringRedisTemplate redis) {
			super(C, "id");
			client = new RedisClient(redis);
			// Only these fields get index sets. The amount and name filters below therefore match
			// rows without any set to read.
			setIndexFields(Arrays.asList("entId", "status", "shop"));
			// Row keys expire after at most 600 seconds, which is why the TTL check accepts 1 to
			// 600.
			setKeepSeconds(600);
		}

		@Override
		protected RedisClient getTemplate() {
			return client;
		}
	}

	@Autowired
	StringRedisTemplate redis;

	RowService svc;

	ServiceSession session = new ServiceSession();

	// Runs before and after each test: it drops every key starting with "rtest_row" and rebuilds
	// the service so no rows or state carry over.
	@BeforeEach
	@AfterEach
	void clean() {
		redis.delete(redis.keys(C + "*"));
		svc = new RowService(redis);
		session.setEnt_id(7L);
	}

	// The answer's data holds the rows under "rtest_row" and the match count under
	// "total_results".
	JSONObject query(String params) {
		return (JSONObject) svc.onQuery(session, JSON.parseObject(params)).getData();
	}

	// Keeps the answer order, since the checks use containsExactly.
	List<String> ids(String params) {
		List<String> ids = new ArrayList<>();
		query(params).getJSONArray(C).forEach(row -> ids.add(((JSONObject) row).getString("id")));
		return ids;
	}

	@Test
	void insertFindCountAndRemoveRows() {
		assertThat(svc.onInsert(session, JSON.parseObject("{rtest_row:["
				+ "{id:'r1',status:1,shop:'A',amount:3,name:'abc'},"
				+ "{id:'r2',status:1,shop:'B',amount:8,name:'abd'},"
				+ "{id:'r3',status:2,shop:'A',amount:12,name:'xyz'}]}")).getReturncode()).isEqualTo("0");
		assertThat(redis.getExpire(C + ":r1")).isBetween(1L, 600L);
		assertThat(redis.opsForSet().members(C + ":status:1")).containsOnly("r1", "r2");

		assertThat(ids("{status:1}")).containsExactly("r1", "r2");
		assertThat(ids("{status:1,shop:'A'}")).containsExactly("r1");
		// Matches r2 (amount 8) and r3 (amount 12) but not r1 (amount 3).
		assertThat(ids("{amount:{'>':5}}")).containsExactly("r2", "r3");
		assertThat(ids("{shop:['B','C']}")).containsExactly("r2");
		assertThat(ids("{status:{'in':[2]}}")).containsExactly("r3");
		// The like filter keeps r1 "abc" and r2 "abd", and amount <= 3 then leaves only r1.
		assertThat(ids("{name:{'like':'ab%'},amount:{'<=':3}}")).containsExactly("r1");
		// Pages count from 1: with one row per page, page 1 is r1, page 2 is r2 and page 3 is r3.
		assertThat(ids("{page_size:1,page_no:3}")).containsExactly("r3");
		assertThat(ids("{status:1,page_size:2}")).containsExactly("r1", "r2");
		// The total counts every match, here 3, even though the page holds one row.
		assertThat(query("{page_size:1}").getLongValue("total_results")).isEqualTo(3);
		assertThat(query("{status:1,page_size:1}").getLongValue("total_results")).isEqualTo(2);
		assertThat(query("{amount:{'>':5},page_size:1}").getLongValue("total_results")).isEqualTo(2);

		// The delete must drop the row hash and also take the id out of each index set.
		svc.onDelete(session, JSON.parseObject("{id:'r1'}"));
		assertThat(redis.hasKey(C + ":r1")).isFalse();
		assertThat(redis.opsForSet().members(C + ":status:1")).containsOnly("r2");
		assertThat(ids("{}")).containsExactly("r2", "r3");
	}

	@Test
	void upsertKeepsInsertOnlyValuesAndMovesIndexes() {
		Query key = new Query(Criteria.where("id").is("u1"));
		// The first upsert finds no row, so both the set value and the setOnInsert value "c1" are
		// written.
		svc.onUpsert(null, svc.getTemplate(), key, new Update().set("status", 1).setOnInsert("created", "c1"), C);
		// The row now exists, so status is overwritten with 2 but "created" keeps "c1". The id
		// moves from the status:1 set to the status:2 set.
		svc.onUpsert(null, svc.getTemplate(), key, new Update().set("status", 2).setOnInsert("created", "c2"), C);
		assertThat(redis.<String, String>opsForHash().entries(C + ":u1")).containsOnly(entry("status", "2"), entry("created", "c1"));
		assertThat(redis.opsForSet().members(C + ":status:1")).isEmpty();
		assertThat(redis.opsForSet().members(C + ":status:2")).containsOnly("u1");
	}
}
