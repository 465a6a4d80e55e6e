/*
 * Checks, in a full Spring Boot context, that AuthorityBaseServiceImpl reads a session's
 * data-range lists from Redis sets keyed by the range id, and reads shop codes from the per-shop
 * hashes. The keys are written before the calls and deleted in a finally block, so a failed run
 * leaves nothing behind for the next.
 */
package com.product.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.ExampleApplication;
import com.product.model.ServiceSession;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Data-range lists from the Redis sets, shop codes from the shop hashes (bean "redisOperator").
 */
@SpringBootTest(classes = ExampleApplication.class,
		properties = {"spring.application.name=rtest-app", "redis.message.channel=rtest.channel"})
class AuthorityBaseServiceImplTest {
	@Autowired
	AuthorityBaseServiceImpl authority;
	@Autowired
	StringRedisTemplate redis;

	@Test
	void dataRangesComeFromRedis() {
		ServiceSession session = new ServiceSession();
		session.setDataRangeId("rtest_dr");
		redis.opsForSet().add("datarangeshopref:rtest_dr", "rtest_s1", "rtest_s2");
		redis.opsForSet().add("datarangeorgref:rtest_dr", "o1");
		// Only rtest_s1 gets a hash, so the shop codes are just C1: a shop with no shopCode field
		// is left out.
		redis.opsForHash().put("shop:rtest_s1", "shopCode", "C1");
		try {
			assertThat(authority.getDataRangeShop(session)).containsOnly("rtest_s1", "rtest_s2");
			assertThat(authority.getDataRangeShopCode(session)).containsExactly("C1");
			assertThat(authority.getDataRangeOrg(session)).containsExactly("o1");
			// No category or company sets were written, and the expected result is an empty list,
			// not null.
			assertThat(authority.getDataRangeCategory(session)).isEmpty();
			assertThat(authority.getDataRangeBusiCompany(session)).isEmpty();
		} finally {
			redis.delete(Arrays.asList("datarangeshopref:rtest_dr", "datarangeorgref:rtest_dr", "shop:rtest_s1"));
		}
	}
}
