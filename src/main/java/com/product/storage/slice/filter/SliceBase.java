/*
 * Loads two in-memory lookup tables from Redis and answers routing questions from them: shop code
 * to split code, and lower-cased collection name to its split field. init() opens one connection
 * and uses the pipelined loaders unless redis.connection.mode is "cluster", then closes the
 * connection. Each loader reads a ZSET of ids, fetches the hash for each id and upserts the
 * matching map. Both maps are static, so every instance and the static isTableWrapper see the same
 * data. getPartionSplitObject and getPartionWhere use the maps to return a SplitObject or a bare
 * split code for a table and shop.
 */
package com.product.storage.slice.filter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

import com.product.storage.slice.constant.SliceCode;

/**
 * 门店分片码与需要分片的表的内存映射
 */
public class SliceBase {

    private static Logger log = LoggerFactory.getLogger(SliceBase.class);
    /**
     * Used only for the timing log lines; each format call builds its own SimpleDateFormat, so no
     * formatter is shared between threads.
     */
    public static final String FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * 是否开启基础分片的功能
     */
    @Value("${use.base.slice:true}")
    private boolean useBaseSlice;
    /**
     * Defaults to "single"; only the exact value "cluster" switches init() to the loaders without
     * a pipeline.
     */
    @Value("${redis.connection.mode:single}")
    String redisConnectionMode;
    /**
     * 门店号 -> 分片码
     */
    public static final Map<String, String> ORGANIZATION_MAP = new ConcurrentHashMap<>();
    /**
     * 需要处理的表名称 -> 分片字段
     */
    public static final Map<String, String> COLLECTION_MAP = new ConcurrentHashMap<>();


    /**
     * redis注入
     */
    @Resource(name = "jedisConnectionFactory")
    RedisConnectionFactory redisConnectionFactory;

    /**
     * 初始化门店和分片编号的关系
     *
     * @param conn
     */
    @SuppressWarnings("unchecked")
    public void initOrganizationMap(RedisConnection conn) {
        /*
         * 统计初始化时间
         */
        long beginTimeMillis = System.currentTimeMillis();
        // Any exception here is printed and logged at info level, not rethrown. init() therefore
        // still goes on to the collection load, and entries already put stay in the map.
        try {
            // The range 0 to -1 returns every member of the stamp ZSET; each member is a shop code
            // used to build a posshop:log:<code> hash key.
            Set<byte[]> zSet = conn.zRange(SliceCode.Locator.STAMP_SHOPCODE_KEY.getBytes(), 0, -1);
            // 使用管道批量取出门店号与分片码
            conn.openPipeline();
            // An empty ZSET queues nothing, so closePipeline returns an empty list and the map is
            // left unchanged.
            Iterator<byte[]> iter = zSet.iterator();
            while (iter.hasNext()) {
                String organizationCode = new String(iter.next());
                String hashKey = String.format(SliceCode.Locator.HASH_SHOPCODE_KEY_FORMAT, organizationCode);
                conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
            }
            // One reply per queued hGetAll, in the order sent, each a map of field bytes to value
            // bytes.
            List<Object> resultList = conn.closePipeline();
            Map<byte[], byte[]> dataMap;
            for (Object item : resultList) {
                // The unchecked cast holds because hGetAll is the only command queued in this
                // pipeline.
                dataMap = (Map<byte[], byte[]>) item;
                // A hash missing either organizationCode or splitCode is skipped. The shop code
                // stored inside the hash, not the ZSET member, becomes the map key.
                if (null != dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)) &&
                        null != dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8))) {
                    String organizationCode = new String(dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)));
                    String splitCode = new String(dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8)));
                    // Net effect: the value read from Redis always replaces the cached one.
                    // ConcurrentHashMap holds no nulls, so cachedSplitCode is never null. Entries gone from
                    // Redis are never removed.
                    if (!ORGANIZATION_MAP.containsKey(organizationCode)) {
                        ORGANIZATION_MAP.put(organizationCode, splitCode);
                    } else {
                        String cachedSplitCode = ORGANIZATION_MAP.get(organizationCode);
                        if (null != cachedSplitCode && !cachedSplitCode.equals(splitCode)) {
                            ORGANIZATION_MAP.put(organizationCode, splitCode);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Ends pipeline mode so that init(), which reuses this connection for the collection
            // load, does not receive it still pipelined.
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            log.info(e.getMessage());
        } finally {
            /*
             * 统计执行的时间
             */
            long endTimeMillis = System.currentTimeMillis();
            /*
             * yyyy-MM-dd HH:mm:ss <br/>
             * starttime->[%1$s] <br/>
             * endtime->[%2$s] <br/>
             * usetime->[%3$d] <br/>
             * timestamp->[%4$s] <br/>
             *
             */
            log.info(String.format(
                    "SliceBase.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(beginTimeMillis)),
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(endTimeMillis)),
                    endTimeMillis - beginTimeMillis, (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date())));

        }
    }

    /**
     * 初始化需要处理的表名称
     *
     * @param conn
     */
    @SuppressWarnings("unchecked")
    public void initCollectionMap(RedisConnection conn) {

        /*
         * 统计初始化时间
         */
        long beginTimeMillis = System.currentTimeMillis();
        try {
            // Members of the collection stamp ZSET are collection names. Each name is fetched
            // through the same pipeline pattern as the organization load, one
            // collection:log:<name> hash per name.
            Set<byte[]> zSet = conn.zRange(SliceCode.Collection.STAMP_COLLECTION_KEY.getBytes(StandardCharsets.UTF_8), 0,
                    -1);
            conn.openPipeline();
            Iterator<byte[]> iter = zSet.iterator();
            while (iter.hasNext()) {
                String collectionName = new String(iter.next());
                String hashKey = String.format(SliceCode.Collection.HASH_COLLECTION_KEY_FORMAT, collectionName);
                conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
            }
            List<Object> resultList = conn.closePipeline();
            Map<byte[], byte[]> dataMap;
            for (Object item : resultList) {
                dataMap = (Map<byte[], byte[]>) item;

                // Needs both collection and fieldname. The name is lower-cased before it becomes
                // the key: a hash with collection "Orders" and fieldname "shopId" stores orders ->
                // shopId, matching the lookup in getPartionSplitObject.
                if (null != dataMap.get("collection".getBytes(StandardCharsets.UTF_8)) &&
                        null != dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8))) {
                    String collectionName = new String(dataMap.get("collection".getBytes(StandardCharsets.UTF_8))).toLowerCase();
                    String fieldname = new String(dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8)));
                    // As in the organization loader, the value from Redis ends up replacing any
                    // cached one, and names no longer in Redis stay in the map.
                    if (!COLLECTION_MAP.containsKey(collectionName)) {
                        COLLECTION_MAP.put(collectionName, fieldname);
                    } else {
                        String cachedFieldname = COLLECTION_MAP.get(collectionName);
                        if (null != cachedFieldname && !cachedFieldname.equals(fieldname)) {
                            COLLECTION_MAP.put(collectionName, fieldname);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Leaves pipeline mode before the connection is closed by init().
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            log.info(e.getMessage());
        } finally {
            /*
             * 统计执行的时间
             */
            long endTimeMillis = System.currentTimeMillis();
            /*
             * yyyy-MM-dd HH:mm:ss <br/>
             * starttime->[%1$s] <br/>
             * endtime->[%2$s] <br/>
             * usetime->[%3$d] <br/>
             * timestamp->[%4$s] <br/>
             *
             */
            log.info(String.format(
                    "SliceBase.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(beginTimeMillis)),
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(endTimeMillis)),
                    endTimeMillis - beginTimeMillis, (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date())));

        }
    }

    /**
     * 初始化门店和分片编号的关系(不使用管道)<br/>
     *
     * @param conn
     */
    public void initOrganizationMapWithoutPipeline(RedisConnection conn) {

        /*
         *  统计初始化时间
         */
        long beginTimeMillis = System.currentTimeMillis();
        try {
            // Same data flow as initOrganizationMap but with one hGetAll round trip per shop code.
            // init() uses it when the connection mode is "cluster".
            Set<byte[]> zSet = conn.zRange(SliceCode.Locator.STAMP_SHOPCODE_KEY.getBytes(), 0, -1);
            Map<byte[], byte[]> dataMap;
            for (byte[] item : zSet) {
                String organizationCode = new String(item);
                String hashKey = String.format(SliceCode.Locator.HASH_SHOPCODE_KEY_FORMAT, organizationCode);
                // 从Redis 中 取出 门店 与 splitcode 重新构造缓存
                dataMap = conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
                // 统计 门店 分片码 的映射关系
                if (null != dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)) &&
                        null != dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8))) {
                    // The loop variable is overwritten with the code stored in the hash, so the
                    // map key comes from the hash content, not the ZSET member.
                    organizationCode = new String(dataMap.get("organizationCode".getBytes(StandardCharsets.UTF_8)));
                    String splitCode = new String(dataMap.get("splitCode".getBytes(StandardCharsets.UTF_8)));
                    if (!ORGANIZATION_MAP.containsKey(organizationCode)) {
                        ORGANIZATION_MAP.put(organizationCode, splitCode);
                    } else {
                        String cachedSplitCode = ORGANIZATION_MAP.get(organizationCode);
                        if (null != cachedSplitCode && !cachedSplitCode.equals(splitCode)) {
                            ORGANIZATION_MAP.put(organizationCode, splitCode);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // No pipeline to close here. An exception ends the loop, and entries put before it are
            // kept.
            e.printStackTrace();
            log.info(e.getMessage());
        } finally {
            /*
             * 统计执行的时间
             */
            long endTimeMillis = System.currentTimeMillis();
            /*
             * yyyy-MM-dd HH:mm:ss <br/>
             * starttime->[%1$s] <br/>
             * endtime->[%2$s] <br/>
             * usetime->[%3$d] <br/>
             * timestamp->[%4$s] <br/>
             *
             */
            log.info(String.format(
                    "SliceBase.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(beginTimeMillis)),
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(endTimeMillis)),
                    endTimeMillis - beginTimeMillis, (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date())));

        }
    }

    /**
     * 初始化需要处理的表名称(不使用管道)
     *
     * @param conn
     */
    public void initCollectionMapWithoutPipeline(RedisConnection conn) {

        /*
         *  统计初始化时间
         */
        long beginTimeMillis = System.currentTimeMillis();
        try {
            // Same as initCollectionMap but with one round trip per collection name, for cluster
            // mode.
            Set<byte[]> zSet = conn.zRange(SliceCode.Collection.STAMP_COLLECTION_KEY.getBytes(StandardCharsets.UTF_8), 0,
                    -1);
            Map<byte[], byte[]> dataMap;
            for (byte[] item : zSet) {
                String collectionName = new String(item);
                String hashKey = String.format(SliceCode.Collection.HASH_COLLECTION_KEY_FORMAT, collectionName);
                // 从Redis 中 取表和字段的信息
                dataMap = conn.hGetAll(hashKey.getBytes(StandardCharsets.UTF_8));
                // 统计 表名称 主键字段名称的映射关系
                if (null != dataMap.get("collection".getBytes(StandardCharsets.UTF_8)) &&
                        null != dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8))) {
                    // Lower-cased like the pipelined loader, so keys look the same whichever path
                    // loaded them.
                    collectionName = new String(dataMap.get("collection".getBytes(StandardCharsets.UTF_8))).toLowerCase();
                    String fieldname = new String(dataMap.get("fieldname".getBytes(StandardCharsets.UTF_8)));
                    if (!COLLECTION_MAP.containsKey(collectionName)) {
                        COLLECTION_MAP.put(collectionName, fieldname);
                    } else {
                        String cachedFieldname = COLLECTION_MAP.get(collectionName);
                        if (null != cachedFieldname && !cachedFieldname.equals(fieldname)) {
                            COLLECTION_MAP.put(collectionName, fieldname);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An exception ends the loop; the timing line below carries the pipelined method's
            // label.
            e.printStackTrace();
            log.info(e.getMessage());
        } finally {
            /*
             * 统计执行的时间
             */
            long endTimeMillis = System.currentTimeMillis();
            /*
             * yyyy-MM-dd HH:mm:ss <br/>
             * starttime->[%1$s] <br/>
             * endtime->[%2$s] <br/>
             * usetime->[%3$d] <br/>
             * timestamp->[%4$s] <br/>
             *
             */
            log.info(String.format(
                    "SliceBase.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]",
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(beginTimeMillis)),
                    (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date(endTimeMillis)),
                    endTimeMillis - beginTimeMillis, (new SimpleDateFormat(FORMAT_PATTERN)).format(new Date())));

        }
    }

    /**
     * Synchronized on this instance. With use.base.slice false (default true) it does nothing and
     * the maps stay as they are. A repeated call refreshes entries in place without clearing the
     * maps.
     */
    public synchronized void init() {
        if (this.useBaseSlice) {
            // 集群方式访问Redis时不使用管道
            RedisConnection conn = this.getConnection(false);
            // The finally block closes the connection even if a loader throws. The loaders catch
            // their own exceptions, so both normally run.
            try {
                // The organization map loads before the collection map, and both loaders share
                // this single connection.
                if (!"cluster".equals(redisConnectionMode)) {
                    initOrganizationMap(conn);
                    initCollectionMap(conn);
                } else {
                    initOrganizationMapWithoutPipeline(conn);
                    initCollectionMapWithoutPipeline(conn);
                }
            } finally {
                conn.close();
            }
            log.info("分片码完成初始化到内存中");
        }
    }

    /**
     * Returns the live static map itself; anything put through it changes routing for every
     * caller.
     */
    public Map<String, String> getCollectionMap() {
        return COLLECTION_MAP;
    }

    /**
     * The same live static map that isTableWrapper and both routing methods read.
     */
    public Map<String, String> getOrganizationMap() {
        return ORGANIZATION_MAP;
    }

    /**
     * 链接redis
     *
     * @param enableTransactionSupport
     * @return
     */
    private RedisConnection getConnection(boolean enableTransactionSupport) {
        // With enableTransactionSupport true, MULTI is issued so later commands queue in a
        // transaction; init() passes false.
        RedisConnection connection = this.redisConnectionFactory.getConnection();
        if (enableTransactionSupport) {
            connection.multi();
        }
        return connection;
    }

    /**
     * 判断是否需要封装分片路由条件
     *
     * @param tableName
     * @param organizationCode
     * @return
     */
    public static boolean isTableWrapper(String tableName, String organizationCode) {
        // True only when the shop code is a key of ORGANIZATION_MAP and the table matches some
        // collection key ignoring case. For example, with shop S1 loaded and key orders present,
        // "ORDERS" with S1 gives true, while an unknown shop gives false. A null organizationCode
        // makes ConcurrentHashMap.containsKey throw NullPointerException.
        boolean bFlag = false;
        if (ORGANIZATION_MAP.containsKey(organizationCode)) {
            Set<String> collectionSet = COLLECTION_MAP.keySet();
            // A linear scan with equalsIgnoreCase rather than containsKey, so callers that do not
            // lower-case the name, such as getPartionWhere, still match.
            for (String collectionName : collectionSet) {
                if (tableName.equalsIgnoreCase(collectionName)) {
                    bFlag = true;
                    break;
                }
            }
        }
        return bFlag;
    }

    /**
     * 门店对应分片码
     *
     * @param collectionName 表名
     * @param organizationCode 组织编码(门店号)
     * @return 封装的实体 分片字段名，分片码
     */
    public SplitObject getPartionSplitObject(String collectionName, String organizationCode) {
        // Stays null when the table is not sliced or the shop is unknown; callers must handle a
        // null result.
        SplitObject splitObject = null;
        // The maps keep collection names lower-cased, as they are looked up here.
        String tableName = collectionName.toLowerCase();
        // 门店号存在 且 需要封装的表
        if (isTableWrapper(tableName, organizationCode)) {
            // Example: collection "Orders" and shop S1, with S1 -> 03 and orders -> shopId loaded,
            // yields fieldName shopId and splitCode 03. Its toSqlString is shopId='03'.
            splitObject = new SplitObject();
            String fieldName = COLLECTION_MAP.get(tableName);
            String splitCode = ORGANIZATION_MAP.get(organizationCode);
            splitObject.setFieldName(fieldName);
            splitObject.setSplitCode(splitCode);
            // Logged at info level on every match.
            log.info(String.format("分片号-》【%1$s】-----分片字段-》【%2$s】---门店号-》【%3$s】", splitCode, fieldName, organizationCode));
        }
        return splitObject;
    }

    /**
     * 门店对应分片码
     *
     * @param collectionName
     * @param organizationCode
     * @return
     */
    public String getPartionWhere(String collectionName, String organizationCode) {
        // An empty string, not null, signals that no slicing applies to this table and shop.
        String partionKey = "";
        // The collection name is passed as given; isTableWrapper's case-insensitive scan covers
        // mixed case.
        if (SliceBase.isTableWrapper(collectionName, organizationCode)) {
            partionKey = ORGANIZATION_MAP.get(organizationCode);
            log.debug(String.format("分片号-》【%1$s】--------门店号-》【%2$s】", partionKey, organizationCode));
        }
        return partionKey;
    }

    /**
     * Pairs the split field with the split code for one table and shop, as built by
     * getPartionSplitObject.
     */
    public static class SplitObject {
        /**
         * 门店号对应的分片代码
         */
        private String splitCode;
        /**
         * 要参与路由的字段名,即分片字段(暂时未维护字段类型)
         */
        private String fieldName;

        public String getSplitCode() {

            return splitCode;
        }

        public void setSplitCode(String splitCode) {

            this.splitCode = splitCode;
        }

        public String getFieldName() {

            return fieldName;
        }

        public void setFieldName(String fieldName) {

            this.fieldName = fieldName;
        }

        @Override
        public String toString() {
            return "SliceCode{" +
                    "splitCode='" + splitCode + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    '}';
        }

        /**
         * Renders an equality predicate with the code in single quotes, e.g. fieldName shopId and
         * splitCode 03 give shopId='03'.
         */
        public String toSqlString() {
            return fieldName + "='" + splitCode + "'";
        }

    }
}
