package com.product.config.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis lock: SET key value NX with an expiry.
 */
public class RedisLockHelper {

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
}
