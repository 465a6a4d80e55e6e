/*
 * Holds the Redis key names and String.format patterns for shop-to-split-code records and
 * sliced-collection records. Each ZSET stamp key lists member ids, and each id's details live in a
 * hash named by the matching format.
 */
package com.product.storage.slice.constant;

public interface SliceCode {
    interface Collection {
        String STAMP_COLLECTION_KEY = "collection:log:update";
        /**
         * Filled with a member of the collection stamp ZSET, e.g. "orders" gives
         * "collection:log:orders".
         */
        String HASH_COLLECTION_KEY_FORMAT = "collection:log:%1$s";
    }

    interface Locator {
        /**
         * 门店号更新记录 ZSET 数据结构的控制键
         */
        String STAMP_SHOPCODE_KEY = "posshop:log:update";
        /**
         * 门店号 HASH数据结构 控制键格式化
         */
        String HASH_SHOPCODE_KEY_FORMAT = "posshop:log:%1$s";

        /**
         * 分片码 String类型 数据结构的控制键
         */
        String STRING_APPSLICE_KEY = "slice:%s:%s";
        /**
         * 分片码 Set类型 数据结构的控制键
         */
        String SET_APPSLICE_KEY = "slice:instances:list";
    }
}
