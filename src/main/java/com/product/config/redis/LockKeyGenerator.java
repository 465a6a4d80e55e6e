package com.product.config.redis;

import com.alibaba.fastjson.JSON;
import com.product.annotation.redis.CacheKeyGenerator;
import com.product.annotation.redis.CacheLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * The lock key is the @CacheLock prefix and the method's arguments, joined by ':'
 * (text as it is, other values as JSON).
 */
public class LockKeyGenerator implements CacheKeyGenerator {

    @Override
    public String getLockKey(ProceedingJoinPoint pjp) {
        CacheLock lock = ((MethodSignature) pjp.getSignature()).getMethod().getAnnotation(CacheLock.class);
        StringBuilder key = new StringBuilder(lock.prefix());
        for (Object arg : pjp.getArgs()) {
            key.append(':').append(arg instanceof String ? arg : JSON.toJSONString(arg));
        }
        return key.toString();
    }
}
