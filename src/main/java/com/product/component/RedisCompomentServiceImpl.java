/*
 * Maps the Mongo-style Query and Update objects of the base component service onto a RedisClient.
 * onCount and onFind take the query document's top-level entries in one of two ways. If any value
 * is a map or list, they become parallel field, operator and argument lists for a Lua query.
 * Otherwise they become "collection:field:value" index keys. Rows come back as id lists or string
 * maps and are turned into the entity class by a JSON round trip. Inserts, upserts and removes
 * take the primary key from the key field, and writes pass indexFields and keepSeconds to the
 * client. Every Redis call uses getCollectionName() rather than the collectionName argument.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.efuture.redis.component.RedisClient;
import com.efuture.redis.constant.RedisConstant;
import com.product.controller.ProductController;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public abstract class RedisCompomentServiceImpl<X> extends BaseCompomentServiceImpl<RedisClient, X> {

	/**
	 * The logger is created under ProductController's class, so these messages appear under that
	 * logger name, not this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

	/**
	 * Passed unchanged to every insert and upsert call; stays 0 if the setter is never called.
	 */
	private int keepSeconds;
	/**
	 * The same list goes to insert, upsert and delete calls, so the client gets one index layout
	 * for writing and removing; null if never set.
	 */
	private List<String> indexFields;
	
	

	public int getKeepSeconds() {
		return keepSeconds;
	}

	public void setKeepSeconds(int keepSeconds) {
		this.keepSeconds = keepSeconds;
	}

	public List<String> getIndexFields() {
		return indexFields;
	}

	public void setIndexFields(List<String> indexFields) {
		this.indexFields = indexFields;
	}

	/**
	 * Both names go to the base class, whose getCollectionName() and getKeyfieldName() are read by
	 * every method below.
	 */
	public RedisCompomentServiceImpl(String collectionName, String keyfieldName) {
        super(collectionName, keyfieldName);
    }

    /**
     * 查询数据量
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          查询条件
     * @param collectionName 存储名称
     * @return 数据量
     */
    @Override
    protected long onCount(ServiceSession session, RedisClient template, Query query, String collectionName) {
        Document dbQuery = query.getQueryObject();
        String redisQuery = null;
        List<String> otherKeys = new ArrayList<String>();
        // Document keeps insertion order, so the first field written into the query becomes the
        // leading key and the rest are extra keys.
        Set<String> keySet = dbQuery.keySet();
        for(String keyName: keySet){
            // Operator maps and lists have no index key: onFind's Lua query counts them.
            if(dbQuery.get(keyName) instanceof Map || dbQuery.get(keyName) instanceof List){
                // The count is the size of the fully loaded and converted row list, not a count
                // computed in Redis.
                return onFind(session, template, query, Map.class, collectionName).size();
            }
        }
        try{
            for(String keyName: keySet){
                //记录第一个查询条件
                if(StringUtils.isEmpty(redisQuery)){
                    // Example: collection "product" and query {code: "A1", shop: 5} give
                    // redisQuery "product:code:A1" and otherKeys ["product:shop:5"].
                    redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName));
                }else{
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName)));
                }
            }
        }catch(Exception e){
            // The error is only logged. The count still runs with whatever keys were built; an
            // empty query reaches it with a null redisQuery and no other keys.
            LOGGER.error("onCount执行异常, 查询条件:query--" + query + ", collectionName--" + collectionName);
            LOGGER.error(e.getMessage(), e);
        }
        return template.onCount(getCollectionName(), redisQuery, otherKeys);
    }

    /**
     * 查询数据
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          查询条件
     * @param entityClass    数据类型
     * @param collectionName 存储名称
     * @return 查询数据集合
     */
    @Override
    protected <T> List<T> onFind(ServiceSession session, RedisClient template, Query query, Class<T> entityClass, String collectionName) {
        // Any exception is logged and thrown on.
        List<T> response = new ArrayList<>();
        try{
            List<String> fieldList = new ArrayList<>();
            List<String> operatorList = new ArrayList<>();
            List<Object> argslist = new ArrayList<>();

            //查询条件转为Lua表达式所需的数据结构
            Document dbQuery = query.getQueryObject();
            // Limit and skip are read only by the two non-Lua branches; the Lua query below gets
            // neither.
            int limit = query.getLimit();
            int skip = (int) query.getSkip();
            String redisQuery = null;
            boolean isLuaQuery = false;
            List<String> otherKeys = new ArrayList<String>();
            //询查参数
            Set<String> keySet = dbQuery.keySet();
            // Each entry yields both an index key string and a field/operator/argument triple. The
            // keys are read only when no value was a map or list; the triples only when one was.
            for(String keyName: keySet){
                Object dbValue = dbQuery.get(keyName);
                if(StringUtils.isEmpty(redisQuery)){
                    redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue);
                }else{
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue));
                }

                // Example: {price: {">=": 10, "<": 20}} appends price twice to fieldList, ">=" and
                // "<" to operatorList, and 10 and 20 to argslist, keeping the three lists aligned
                // by position. Operator keys not matched below add nothing.
                if(dbValue instanceof Map){
                    isLuaQuery = true;
                    Map<String, Object> operators = (Map<String, Object>) dbValue;
                    Set<String> operKeys = operators.keySet();
                    for(String operKey : operKeys){
                        Object operValue = operators.get(operKey);
                        if("=".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add("=");
                            argslist.add(operValue);
                        }else if(">".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add(">");
                            argslist.add(operValue);
                        }else if(">=".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add(">=");
                            argslist.add(operValue);
                        }else if("<".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add("<");
                            argslist.add(operValue);
                        }else if("<=".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add("<=");
                            argslist.add(operValue);
                        }else if("!=".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add("!=");
                            argslist.add(operValue);
                        }else if("like".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add("like");
                            argslist.add(operValue);
                        }else if("in".equals(operKey)){
                            fieldList.add(keyName);
                            operatorList.add("in");
                            // A single "in" value is wrapped in a one-element list, so the Lua
                            // side always receives a list for "in".
                            if(operValue instanceof List){
                                argslist.add(operValue);
                            }else{
                                List<Object> sublist = new ArrayList<>();
                                sublist.add(operValue);
                                argslist.add(sublist);
                            }

                        }
                    }
                }else if(dbValue instanceof List){
                    // A bare list value is read as "in" over its elements.
                    isLuaQuery = true;
                    fieldList.add(keyName);
                    operatorList.add("in");
                    argslist.add(dbValue);
                }else{
                    // A plain value means equality. It takes part in a Lua query only when another
                    // entry already set isLuaQuery.
                    fieldList.add(keyName);
                    operatorList.add("=");
                    argslist.add(dbValue);
                }
            }
            // Three branches: the Lua query when any operator map or list appeared, a full paged
            // scan when the query is empty, and otherwise a paged lookup through the index keys.
            if(isLuaQuery){
                // The Lua query returns ids only; each row is then loaded with its own onQueryById
                // call.
                List<String> results = template.queryByLua(getCollectionName(), fieldList, operatorList, argslist);
                LOGGER.info("... queryByLua 查询到结果集："+ results.size());
                for (String id: results) {
                    Map<String,String> dataMap = template.onQueryById(getCollectionName(),id);
                    // The string map is serialised and parsed back so fastjson can turn the string
                    // values into the entity class's field types.
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else if(keySet.size() < 1){
                //传全量
                List<Map<String,String>> dataList = template.onQueryPage(getCollectionName(), limit, skip, RedisConstant.Sort.nosort);
                for (Map<String,String> dataMap: dataList) {
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else{
                List<String> dataList = template.onQueryPageByCondition(RedisConstant.Sort.nosort, getCollectionName(),skip, limit, redisQuery, otherKeys);
                // The ids from the index lookup are loaded in one onQueryByIdList call, unlike the
                // per-id loop of the Lua branch.
                List<Object> mapList = template.onQueryByIdList(getCollectionName(), dataList);
                for (Object dataMap: mapList) {
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            }
        }catch (Exception e){
            LOGGER.error("onFind执行异常, 查询条件:query--" + query + ", collectionName--" + collectionName);
            LOGGER.error(e.getMessage(), e);
            // Unlike onCount, the exception is rethrown after logging, so callers and onCount's
            // Lua path see the failure.
            throw e;
        }

        return response;
    }

    /**
     * 插入前数据填充方法
     *
     * @param query  查询条件（Update中可能包含插入时的数据）
     * @param update 更新条件（包含更新的数据）
     * @return 插入数据
     */

    protected Document onDefaultRowInsert(Query query, Update update) {
        // Layers are applied in order, later ones overwriting earlier ones: $set, then
        // $setOnInsert, then the query fields. Example: $set {qty: 1}, $setOnInsert {qty: 0,
        // created: x}, query {id: 7} give {qty: 0, created: x, id: 7}.
        Document dbInsert = new Document();
        Document dbUpdateObject = update.getUpdateObject();
        Object oDataSet = dbUpdateObject.get("$set");
        Object oDataInsert = dbUpdateObject.get("$setOnInsert");

        if (oDataSet != null && oDataSet instanceof Document) {
            dbInsert.putAll((Document) oDataSet);
        }
        if (oDataInsert != null && oDataInsert instanceof Document) {
            dbInsert.putAll((Document) oDataInsert);
        }
        dbInsert.putAll(query.getQueryObject());

        return dbInsert;
    }

    /**
     * 更新插入数据至默认文档
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          更新条件
     * @param update         更新数据行
     * @param collectionName 文档名称
     */
    @Override
    protected void onUpsert(ServiceSession session, RedisClient template, Query query, Update update, String collectionName) {
        Document dbQuery = query.getQueryObject();
        // The primary key comes only from the query's key field. fastjson's castToString gives
        // null when that field is absent.
        String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));
        Map<String, Object> updateRow = new HashMap<String, Object>();
        Map<String, Object> insertRow = new HashMap<String, Object>();
        Set<String> keys = update.getUpdateObject().keySet();
        // Keys match case-insensitively. $set values go into updateRow, $setOnInsert values into
        // insertRow.
        for(String keyname: keys){
            if("$set".equalsIgnoreCase(keyname)){
                // The value must be a Document, otherwise the cast throws.
                Document updateMap = (Document) update.getUpdateObject().get(keyname);
                updateRow.putAll(updateMap);
            }else if("$setOnInsert".equalsIgnoreCase(keyname)){
                Document insertMap = (Document) update.getUpdateObject().get(keyname);
                insertRow.putAll(insertMap);
            }
        }
        // Both maps go to the client unmerged, along with the key, index fields and keepSeconds.
        // Query fields other than the key are not copied into either row.
        template.onRowUpsert(getCollectionName(), updateRow, insertRow, primaryKey, getIndexFields(), getKeepSeconds());
    }

    /**
     * 插入数据至默认文档
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param dataRow        插入的数据行
     * @param collectionName 文档名称
     * @return 更新影响记录数
     */
    @Override
    protected int onInsertd(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
        String primaryKey = dataRow.getString(getKeyfieldName());
        // The affected count returned below is fixed at 1 and is not taken from the client call.
        template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
        return 1;
    }

    /**
     * 插入数据至默认文档
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param dataRow        插入的数据行
     * @param collectionName 文档名称
     */
    @Override
    protected void onInsert(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
        // Same write as onInsertd, without a returned count.
        String primaryKey = dataRow.getString(getKeyfieldName());
        template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
    }
    /**
     * 删除默认文档下查询创建的数据
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          删除条件
     * @param collectionName 文档名称
     */

    @Override
    protected void onRemove(ServiceSession session, RedisClient template, Query query, String collectionName) {
        Document dbQuery = query.getQueryObject();
        // Only the key field of the query selects the row to delete; any other query conditions
        // are ignored.
        String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));
        template.onRowDelete(getCollectionName(), primaryKey, getIndexFields());
    }
}
