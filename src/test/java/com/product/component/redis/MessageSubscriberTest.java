/*
 * Publishes "refresh.splitconfig" on the channel set by redis.message.channel. It then waits for
 * the subscriber to reload the slice maps seeded by SliceBaseTest and to record this instance. The
 * instance key is the application name plus this host's IP address. The test first clears the
 * instance's membership and plants a stale member, so the checks can only pass after a fresh
 * refresh. The finally block removes the seed and both keys.
 */
package com.product.component.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.ExampleApplication;
import com.product.storage.slice.filter.SliceBaseTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * "refresh.splitconfig" published on the subscribed channel reloads the maps and records the instance.
 */
@SpringBootTest(classes = ExampleApplication.class,
		properties = {"spring.application.name=rtest-app", "redis.message.channel=rtest.channel"})
class MessageSubscriberTest {
	@Autowired
	StringRedisTemplate redis;

	@Test
	void refreshMessageReloadsAndRecordsTheInstance() throws Exception {
		String instance = "rtest-app:" + MessageSubscriber.getIPAddress();
		redis.delete("slice:" + instance);
		redis.opsForSet().add("slice:" + instance, "-1");   // the count of an earlier refresh
		// Without this removal, the wait loop below would end at once on a leftover membership.
		redis.opsForSet().remove("slice:instances:list", instance);
		SliceBaseTest.seed(redis);
		try {
			redis.convertAndSend("rtest.channel", "refresh.splitconfig");
			// The message is handled asynchronously, so this polls up to 50 times at 100 ms, about
			// 5 seconds, for the instance to appear.
			for (int i = 0; i < 50 && !Boolean.TRUE.equals(redis.opsForSet().isMember("slice:instances:list", instance)); i++) {
				Thread.sleep(100);
			}
			assertThat(SliceBaseTest.loaded()).isTrue();
			assertThat(redis.opsForSet().isMember("slice:instances:list", instance)).isTrue();
			// Exactly one member and not "-1" means the refresh replaced the set rather than
			// adding to it.
			assertThat(redis.opsForSet().members("slice:" + instance)).hasSize(1).doesNotContain("-1");
			assertThat(redis.getExpire("slice:" + instance)).isPositive();
		} finally {
			SliceBaseTest.unseed(redis);
			redis.delete("slice:" + instance);
			redis.opsForSet().remove("slice:instances:list", instance);
		}
	}
}
