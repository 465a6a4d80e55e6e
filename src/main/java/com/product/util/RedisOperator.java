package com.product.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The Redis reads the services make (bean "redisOperator"), over a StringRedisTemplate.
 */
public class RedisOperator {

    private final StringRedisTemplate redisTemplate;

    public RedisOperator(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public String hget(String key, String field) {
        return (String) redisTemplate.opsForHash().get(key, field);
    }

    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public Set<String> smembers(String key) {
        return redisTemplate.opsForSet().members(key);
    }

    public Set<String> zRange(String key, long start, long end) {
        return redisTemplate.opsForZSet().range(key, start, end);
    }

    /**
     * The values of the fields, in the order given (null where a field is missing).
     */
    public List<Object> mhget(String key, String... fields) {
        return redisTemplate.opsForHash().multiGet(key, Arrays.<Object>asList((Object[]) fields));
    }

    public Map<Object, Object> hgetall(String key) {
        return redisTemplate.opsForHash().entries(key);
    }
}
