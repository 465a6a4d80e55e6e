/*
 * Checks that SliceBase fills its static ORGANIZATION_MAP (shop → split code) and COLLECTION_MAP
 * (table → slice column) from Redis in both "single" and "cluster" connection modes, and that the
 * controller's scheduled refresh does the same. The public static seed, forget, unseed and loaded
 * helpers let other tests reuse the same fixture. Because the maps are static and shared, forget
 * clears these entries after seeding so that a later check proves a reload. tearDown puts the
 * shared bean back in "single" mode before removing the keys.
 */
package com.product.storage.slice.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.ExampleApplication;
import com.product.controller.ProductController;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * The routing maps loaded from Redis by the program's SliceBase, in single (pipeline)
 * and cluster mode, and again by the controller's scheduled refresh.
 */
@SpringBootTest(classes = ExampleApplication.class,
		properties = {"spring.application.name=rtest-app", "redis.message.channel=rtest.channel"})
public class SliceBaseTest {
	// The shop and table names are prefixed so they do not clash with real routing entries.
	static final String SHOP = "RTEST_SHOP1";
	static final String TABLE = "rtest_orders";

	@Autowired
	SliceBase sliceBase;
	@Autowired
	ProductController controller;
	@Autowired
	StringRedisTemplate redis;
	@Autowired
	ScheduledTaskHolder tasks;

	/**
	 * Writes one shop and one sliced table the way the maps are kept in Redis, and forgets them in memory.
	 */
	public static void seed(StringRedisTemplate redis) {
		redis.opsForZSet().add("posshop:log:update", SHOP, 1);
		redis.opsForHash().put("posshop:log:" + SHOP, "organizationCode", SHOP);
		// RT_A is the split code the assertions below expect.
		redis.opsForHash().put("posshop:log:" + SHOP, "splitCode", "RT_A");
		redis.opsForZSet().add("collection:log:update", TABLE, 1);
		// stored in upper case, looked up in any case
		redis.opsForHash().put("collection:log:" + TABLE, "collection", TABLE.toUpperCase());
		redis.opsForHash().put("collection:log:" + TABLE, "fieldname", "split_code");
		// Clears the in-memory entries so that only a fresh load can make loaded() true.
		forget();
	}

	public static void forget() {
		SliceBase.ORGANIZATION_MAP.remove(SHOP);
		// The map is keyed by the lower-case name even though Redis holds it in upper case.
		SliceBase.COLLECTION_MAP.remove(TABLE);
	}

	public static void unseed(StringRedisTemplate redis) {
		redis.opsForZSet().remove("posshop:log:update", SHOP);
		redis.opsForZSet().remove("collection:log:update", TABLE);
		redis.delete(Arrays.asList("posshop:log:" + SHOP, "collection:log:" + TABLE));
		forget();
	}

	public static boolean loaded() {
		// True only when both maps hold this fixture's values again.
		return "RT_A".equals(SliceBase.ORGANIZATION_MAP.get(SHOP)) && "split_code".equals(SliceBase.COLLECTION_MAP.get(TABLE));
	}

	@BeforeEach
	void setUp() {
		seed(redis);
	}

	@AfterEach
	void tearDown() {
		// redisConnectionMode is a field of the shared bean, so it is reset to "single" even when
		// a test switched it and then failed.
		sliceBase.redisConnectionMode = "single";
		unseed(redis);
	}

	@Test
	void initLoadsTheMapsInBothModes() {
		sliceBase.init();
		assertThat(loaded()).isTrue();
		// The lookup ignores letter case, and a shop with no entry makes the table unsliced.
		assertThat(SliceBase.isTableWrapper("RTEST_Orders", SHOP)).isTrue();
		assertThat(SliceBase.isTableWrapper(TABLE, "RTEST_NOSHOP")).isFalse();
		// For a sliced table the split object prints as the condition split_code='RT_A'; for an
		// unsliced table it is null.
		assertThat(sliceBase.getPartionSplitObject("RTEST_ORDERS", SHOP).toSqlString()).isEqualTo("split_code='RT_A'");
		assertThat(sliceBase.getPartionSplitObject("rtest_other", SHOP)).isNull();
		// getPartionWhere returns only the split code, and an empty string for an unknown shop.
		assertThat(sliceBase.getPartionWhere(TABLE, SHOP)).isEqualTo("RT_A");
		assertThat(sliceBase.getPartionWhere(TABLE, "RTEST_NOSHOP")).isEmpty();

		forget();
		// Reloads through the cluster code path after clearing the maps again.
		sliceBase.redisConnectionMode = "cluster";
		sliceBase.init();
		assertThat(loaded()).isTrue();
	}

	@Test
	void scheduledRefreshReloads() {
		// The cron expression "0 01 01 * * ?" fires daily at 01:01:00, and the runnable must be
		// the controller's onRefreshSliceReader.
		assertThat(tasks.getScheduledTasks()).anySatisfy(t -> assertThat(t.getTask()).isInstanceOfSatisfying(CronTask.class,
				c -> assertThat(c.getExpression() + " " + c.getRunnable()).isEqualTo("0 01 01 * * ? " + ProductController.class.getName() + ".onRefreshSliceReader")));
		controller.onRefreshSliceReader();
		assertThat(loaded()).isTrue();
	}
}
