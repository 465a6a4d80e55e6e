package com.product.config.redis;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * Redis lock: SET key value NX with an expiry, released by its holder's value.
 */
public class RedisLockHelper {

    private static final RedisScript<Long> UNLOCK = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    private final StringRedisTemplate stringRedisTemplate;

    public RedisLockHelper(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /**
     * true when the key was free and is now held with value until it expires.
     */
    public boolean lock(String lockKey, String value, long expire, TimeUnit timeUnit) {
        return Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(lockKey, value, expire, timeUnit));
    }

    /**
     * Deletes the key when it still holds value, so a lock taken by another call stays.
     */
    public void unlock(String lockKey, String value) {
        stringRedisTemplate.execute(UNLOCK, Collections.singletonList(lockKey), value);
    }
}
