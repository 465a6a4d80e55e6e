// Stands in for a library that is not served (com.efuture redis client); only what the program calls.
package com.efuture.redis.constant;

public class RedisConstant {

    /**
     * Order of a page of rows. nosort keeps the store's own order (the order the rows were first written).
     */
    public enum Sort {
        nosort
    }
}
