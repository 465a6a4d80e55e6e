/*
 * Checks @CacheLock through the program's aspect, with the lock held on Redis. Locked is added as
 * a component so that calls through the injected bean pass through the aspect. Its run method
 * calls back into itself while still holding the lock, and the nested call is expected to be
 * refused with 10022 while the key has a TTL of at most 30 seconds. The key must be gone once the
 * outer call returns. Lock keys are deleted before and after.
 */
package com.product.config.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.example.ExampleApplication;
import com.product.annotation.redis.CacheLock;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * @CacheLock through the program's aspect and lock on Redis.
 */
@SpringBootTest(classes = {ExampleApplication.class, LockMethodInterceptorTest.Locked.class},
		properties = {"spring.application.name=rtest-app", "redis.message.channel=rtest.channel"})
class LockMethodInterceptorTest {

	@Component
	public static class Locked {
		/**
		 * Counts how many times the body actually ran; a call refused by the lock does not add to
		 * it.
		 */
		int runs;
		/**
		 * Runs inside the locked body, so it executes while the key is held.
		 */
		Runnable during = () -> { };

		public int runs() {
			return runs;
		}

		public void during(Runnable during) {
			this.during = during;
		}

		/**
		 * For id "a", the lock key is "rtest:lock:a", the prefix joined to the argument by a
		 * colon.
		 */
		@CacheLock(prefix = "rtest:lock", expire = 30)
		public String run(String id) {
			runs++;
			during.run();
			return "ran " + id;
		}

		@CacheLock
		public String noPrefix() {
			return "ran";
		}

		@CacheLock(prefix = "rtest:lockfail")
		public String fail(String id) {
			throw new IllegalStateException("broken " + id);
		}
	}

	@Autowired
	Locked locked;
	@Autowired
	StringRedisTemplate redis;

	// Refused or failed calls come back as a JSON string carrying returncode, which is why the
	// locked methods return String.
	static String code(String answer) {
		return JSON.parseObject(answer).getString("returncode");
	}

	@Test
	void lockedMethodRunsOnceWhileTheKeyIsHeld() {
		redis.delete(Arrays.asList("rtest:lock:a", "rtest:lockfail:x", "rtest:lockfail:y"));
		try {
			// An array, so the lambda can hand its results out.
			String[] inner = new String[2];
			locked.during(() -> {
				// Goes through the injected bean rather than this, so the aspect sees the nested
				// call and finds the key taken.
				inner[0] = locked.run("a");
				inner[1] = String.valueOf(redis.getExpire("rtest:lock:a"));
			});
			assertThat(locked.run("a")).isEqualTo("ran a");
			assertThat(code(inner[0])).isEqualTo("10022");
			// While held, the key's TTL lies within the 30 seconds set by expire.
			assertThat(Long.parseLong(inner[1])).isBetween(1L, 30L);
			assertThat(locked.runs()).isEqualTo(1);
			// the key is released when the method is done
			locked.during(() -> { });
			assertThat(redis.hasKey("rtest:lock:a")).isFalse();
			assertThat(locked.run("a")).isEqualTo("ran a");
			assertThat(locked.runs()).isEqualTo(2);
			// A @CacheLock with no prefix is answered with 10021 instead of running.
			assertThat(code(locked.noPrefix())).isEqualTo("10021");
			assertThat(code(locked.fail("x"))).isEqualTo("10023");
			// The thrown message travels into the answer's data.
			assertThat(JSON.parseObject(locked.fail("y")).getString("data")).contains("broken y");
		} finally {
			redis.delete(Arrays.asList("rtest:lock:a", "rtest:lockfail:x", "rtest:lockfail:y"));
		}
	}
}
