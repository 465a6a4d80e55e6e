package com.product.annotation.redis;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Builds the lock key of a @CacheLock method call.
 */
public interface CacheKeyGenerator {

    String getLockKey(ProceedingJoinPoint pjp);
}
