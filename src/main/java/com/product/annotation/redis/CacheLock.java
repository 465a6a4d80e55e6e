package com.product.annotation.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Runs the method only while this call holds a Redis lock on the key built from prefix and the
 * method's arguments (LockMethodInterceptor).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CacheLock {

    /**
     * 锁的前缀（为空时不执行方法）
     */
    String prefix() default "";

    /**
     * 锁的过期时间
     */
    int expire() default 5;

    /**
     * 过期时间单位
     */
    TimeUnit timeUnit() default TimeUnit.SECONDS;
}
