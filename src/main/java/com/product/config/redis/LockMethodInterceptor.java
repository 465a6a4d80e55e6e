/*
 * Runs each public method annotated with CacheLock only after taking a Redis lock for that call.
 * CacheKeyGenerator builds the key from the call, and a random UUID marks the lock's owner.
 * RedisLockHelper takes the lock for the annotation's expire and timeUnit, the method runs, and
 * the lock is released afterwards. When the call is refused or fails, the caller gets a JSON
 * string of a ServiceResponse error code instead of the method's own result.
 */
package com.product.config.redis;

import com.alibaba.fastjson.JSON;
import com.product.annotation.redis.CacheKeyGenerator;
import com.product.annotation.redis.CacheLock;
import com.product.model.ServiceResponse;

import java.lang.reflect.Method;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Aspect
public class LockMethodInterceptor {
    protected static final Logger LOGGER = LoggerFactory.getLogger(LockMethodInterceptor.class);

    private final RedisLockHelper redisLockHelper;
    private final CacheKeyGenerator cacheKeyGenerator;


    public LockMethodInterceptor(RedisLockHelper redisLockHelper, CacheKeyGenerator cacheKeyGenerator) {
        this.redisLockHelper = redisLockHelper;
        this.cacheKeyGenerator = cacheKeyGenerator;
    }

    /**
     * The pointcut matches public executions of methods carrying CacheLock. Because interceptor
     * declares no throws, every Throwable from proceed must be caught inside.
     */
    @Around("execution(public * *(..)) && @annotation(com.product.annotation.redis.CacheLock)")
    public Object interceptor(ProceedingJoinPoint pjp) {
        LOGGER.info("---->LockMethodInterceptor.interceptor.1");
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method method = signature.getMethod();
        CacheLock lock = method.getAnnotation(CacheLock.class);
        // An empty prefix ends the call with code 10021 before any key is built or lock is tried,
        // so the finally block below never runs for it.
        if (StringUtils.isEmpty(lock.prefix())) {
            LOGGER.info("---->LockMethodInterceptor.interceptor.2");
            return JSON.toJSONString(ServiceResponse.buildFailureWithErrCode(null, "10021", new Object[0]));
        }
        final String lockKey = cacheKeyGenerator.getLockKey(pjp);
        // The random value marks this call as the lock's owner, and the same value is passed to
        // unlock.
        String value = UUID.randomUUID().toString();
        try {
            LOGGER.info("---->LockMethodInterceptor.interceptor.3");
            boolean success = redisLockHelper.lock(lockKey, value, lock.expire(), lock.timeUnit());
            // If the lock is not acquired, the method does not run and code 10022 is returned; the
            // finally block still calls unlock with this call's value.
            if (!success) {
                LOGGER.info("---->LockMethodInterceptor.interceptor.4");
                return JSON.toJSONString(ServiceResponse.buildFailureWithErrCode(null, "10022", new Object[0]));
            }
            LOGGER.info("---->LockMethodInterceptor.interceptor.5");
            try {
                return pjp.proceed();
            } catch (Throwable throwable) {
                LOGGER.info("---->LockMethodInterceptor.interceptor.6");
                return JSON.toJSONString(ServiceResponse.buildFailureWithErrCode(null, "10023", new Object[]{throwable.getMessage()}));
            }
        } finally {
            LOGGER.info("---->LockMethodInterceptor.interceptor.7");
            // Releases the key only if this call holds it.
            redisLockHelper.unlock(lockKey, value);
        }
    }
}
