/*
 * Holds the partition settings the SQL rewriters read: which tables (collections) are partitioned
 * and by which column, and which split code each organization uses. Both are static maps shared by
 * every instance, loaded from Redis by reading a sorted set of names and then one hash per name.
 * The getters reload both maps whenever either is null or empty, so the first lookup triggers the
 * load. isWrapper decides whether a statement needs rewriting, and getPartionWhere builds the
 * equality condition the rewriters attach.
 */
package com.product.storage.slice.filter;

import com.product.storage.slice.constant.SliceCode;
import com.product.util.RedisOperator;
import com.product.util.SpringContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分片重写的入口， 集合定义的读取，分片信息的读取
 */
public class CollectionSliceWrapper extends CollectionSQLWrapper {
	public static final Logger logger = LoggerFactory.getLogger(CollectionSliceWrapper.class);
	/**
	 * One formatter per instance, used only for the timing log lines.
	 */
	private DateFormat formatter = new SimpleDateFormat(SliceBase.FORMAT_PATTERN);
	
    /**
     * SliceBase's maps, so a refresh by schedule or message reaches the rewrite. Entries map
     * organization code to split code, and collection name to partition field name.
     */
    private static Map<String, String> organizationMap = SliceBase.ORGANIZATION_MAP;
    private static Map<String, String> collectionMap = SliceBase.COLLECTION_MAP;
    
    /**
     * 初始化组织机构与分片码的关系
     */
    private void initOrganizationMap() {
    	long beginTimeMillis = System.currentTimeMillis();
    	try {
    		RedisOperator redisOperator = SpringContext.getBean("redisOperator", RedisOperator.class);

    		// A range of 0 to -1 reads every member of the sorted set; each member is an
    		// organization code whose hash key is built from a format constant.
    		Set<String> zSet = redisOperator.zRange(SliceCode.Locator.STAMP_SHOPCODE_KEY, 0, -1);
    		Iterator<String> iter = zSet.iterator();
    		List<Map<Object, Object>> resultList = new ArrayList<Map<Object, Object>>();
    		while (iter.hasNext()) {
    			String organizationCode = iter.next();
    			String hashKey = String.format(SliceCode.Locator.HASH_SHOPCODE_KEY_FORMAT, organizationCode);
				resultList.add(redisOperator.hgetall(hashKey));
    		}

    		// Each hash supplies organizationCode and splitCode fields; put overwrites an existing
    		// code. Any exception is logged and swallowed, leaving whatever entries were already
    		// put.
    		for (Map<Object, Object> item : resultList) {
    			String organizationCode = (String) item.get("organizationCode");
    			String splitCode = (String) item.get("splitCode");
    			organizationMap.put(organizationCode, splitCode);
    		}
    	} catch (Exception e) {
    		logger.error(String.format("初始化分片码错误----%s", e.getLocalizedMessage()));
    	} finally {
    		long endTimeMillis = System.currentTimeMillis();
    		logger.info(String.format("CollectionSliceWrapper.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)),formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
    	}
    }
    
    /**
     * 初始化集合
     */
    private void initCollectionMap() {
    	long beginTimeMillis = System.currentTimeMillis();
    	try {
    		RedisOperator redisOperator = SpringContext.getBean("redisOperator", RedisOperator.class);
    		// Same two-step Redis read as for organizations, with each hash giving the collection
    		// and fieldname fields.
    		Set<String> zSet = redisOperator.zRange(SliceCode.Collection.STAMP_COLLECTION_KEY, 0, -1);
    		Iterator<String> iter = zSet.iterator();
    		List<Map<Object, Object>> resultList = new ArrayList<Map<Object, Object>>();
    		while (iter.hasNext()) {
    			String collectionName = iter.next();
    			String hashKey = String.format(SliceCode.Collection.HASH_COLLECTION_KEY_FORMAT, collectionName);
				resultList.add(redisOperator.hgetall(hashKey));
    		}

    		for (Map<Object, Object> item : resultList) {
    			// Lookups lower-case the table name, so the name is kept lower-cased.
    			String collectionName = ((String) item.get("collection")).toLowerCase();
    			String fieldname = (String) item.get("fieldname");
    			collectionMap.put(collectionName, fieldname);
    		}
    	} catch (Exception e) {
    		logger.error(String.format("初始化分片码错误----%s", e.getLocalizedMessage()));
    	} finally {
    		long endTimeMillis = System.currentTimeMillis();
    		logger.info(String.format("CollectionSliceWrapper.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)),formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
    	}
    }
    
    /**
     * Reloads both maps. Reloading only puts, so entries are added or overwritten, never removed.
     */
    private synchronized void init () {
    	// Replacing a null field with a new HashMap detaches it from SliceBase, so later refreshes
    	// there no longer reach it.
    	if (organizationMap == null) {
    		organizationMap = new HashMap<String, String>();
        }
        
        if (collectionMap == null) {
        	collectionMap = new HashMap<String, String>();
        }
        
        initOrganizationMap();
        initCollectionMap();
    }
    
    /**
     * 获取集合信息
     * 
     * @return
     */
    public Map<String, String> getCollectionMap() {
        if (collectionMap == null || organizationMap == null) {
            init();
        }

        // While either map stays empty, for example when Redis holds no entries, every call
        // reloads from Redis.
        if (collectionMap.isEmpty() || organizationMap.isEmpty()) {
            init();
        }

        return collectionMap;
    }
    
	public Map<String, String> getOrganizationMap() {
		if (collectionMap == null || organizationMap == null) {
			init();
		}

		if (collectionMap.isEmpty() || organizationMap.isEmpty()) {
			init();
		}

		return organizationMap;
	}
	
	/**
	 * 检查给定的机构是否有分片定义，且SQL中的表是否包含需要分片的集合
	 * 
	 * @param sqlSelect
	 * @param organizationCode
	 * @return
	 */
	protected boolean isWrapper(String sqlSelect, String organizationCode) {
		String message = "";
		// True only when the organization has a split code and some table name from getTableNames
		// equals a collection name ignoring case, bare or in backticks; for tables [`Orders`,
		// items] and collection orders, `orders` matches.
		if (getOrganizationMap().containsKey(organizationCode)) {
			message = String.format("组织机构【%1$s】存在分片定义", organizationCode);
			List<String> sqlKeys = getTableNames(sqlSelect);
			Set<String> collectionSet = getCollectionMap().keySet();
			for (String collectionName : collectionSet) {
				if (sqlKeys != null && sqlKeys.size() > 0) {
					for (String key : sqlKeys) {
						if (key.toLowerCase().equals(collectionName) || key.toLowerCase().equals("`" + collectionName + "`")) {
							logger.info("--->{},匹配表:{}", message, collectionName);
							return true;
						}
					}
				}
			}
		}
		message = String.format("--->组织机构【%1$s】不存在分片定义或表不需要分片", organizationCode);
		logger.info(message);
		return false;
	}
	
	/**
	 * 查询合成Where 条件
	 * 
	 * @param collectionName
	 * 			table名称
	 * @param collectionAlias
	 * 			table别名
	 * @param organizationCode 数据权限机构码
	 * @return
	 */
	protected String getPartionWhere(String collectionName, String collectionAlias, String organizationCode) {
		String response = ""; 
		// Backticks are removed and the name lower-cased before lookup. For table `Orders`, alias
		// o, column shop_code and split code S01 the result is o.shop_code = 'S01', and without an
		// alias shop_code = 'S01'. An empty string means no condition.
		String tableName = collectionName.toLowerCase().replaceAll("`", "");
		
		if (getCollectionMap().keySet().contains(tableName)) {
			String fieldName = getCollectionMap().get(tableName);
			if (getOrganizationMap().containsKey(organizationCode)) {
				String partionKey = getOrganizationMap().get(organizationCode);
				if (!StringUtils.isEmpty(collectionAlias)) {
					response = String.format("%1$s.%2$s = '%3$s'", collectionAlias, fieldName, partionKey);
				} else {
					response = String.format("%1$s = '%2$s'", fieldName, partionKey);
				}
			}
		}
		
		return response;
	}
}
