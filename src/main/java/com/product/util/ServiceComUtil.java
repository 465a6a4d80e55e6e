/*
 * Provides static helpers around a JDBCCompomentServiceImpl: paging parameters, single-row, list
 * and count queries, inserts and updates, and map cleanup. Each query helper first calls
 * template.onSetContext(session) on the service's FMybatisTemplate. It then turns the JSON
 * conditions into a Criteria/Query and runs it against the service's collection name, with the
 * entity class read reflectively through getBeanClass. Overloads without an isEntId argument use
 * serviceImpl.isUseEntID(); when that flag is true, the criteria start with the service's ent
 * field equal to session.getEnt_id(). Failed service responses and empty required results are
 * reported through ServiceAssert.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.exception.ServiceRuntimeException;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class ServiceComUtil {
    /**
     * Shared logger; only the getT and listT overloads that read isUseEntID log that flag, at info
     * level on every call.
     */
    private static Logger logger = LoggerFactory.getLogger(ServiceComUtil.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ServiceComUtil() {
    }

    /**
     * 分页查询解析
     *
     * @param paramsObject
     */
    public static void parsePage(JSONObject paramsObject) {
        // In this code the "limit" key receives the number of rows to skip and "offset" receives
        // the page size; the defaults are zero rows skipped and
        // BeanConstant.QueryPage.DEFAULT_PAGESIZE rows.
        int defLimit = 0, defOffset = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
        // Both page_no and page_size must be present; if either is missing, both defaults are
        // written instead.
        if (paramsObject.containsKey("page_no") && paramsObject.containsKey("page_size")) {
            int page_no = paramsObject.getIntValue("page_no");
            int page_size = paramsObject.getIntValue("page_size");
            // Example: page_no=3, page_size=20 gives offset=20 and limit=(3-1)*20=40. A page_size
            // of 0 or less falls back to the default size, and a page_no of 0 or less gives
            // limit=0.
            int offset = page_size <= 0 ? defOffset : page_size;
            int limit = page_no <= 0 ? 0 : (page_no - 1) * offset;
            // Writes into the caller's object, replacing any existing limit/offset values.
            paramsObject.put("limit", limit);
            paramsObject.put("offset", offset);
        } else {
            paramsObject.put("limit", defLimit);
            paramsObject.put("offset", defOffset);
        }
    }

    /**
     * Runs onQuery and fails through ServiceAssert unless it succeeds. The consumer gets each
     * row's index and JSONObject, and the same array objects are put back, so edits made in the
     * consumer show up in the returned data. The response data is then replaced by an object
     * holding only total_results and that array, dropping any other keys from the original data.
     */
    public static ServiceResponse doForEach(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, BiConsumer<Integer, JSONObject> cons) {
        ServiceResponse resp = serviceImpl.onQuery(session, paramsObject);
        ServiceAssert.isSuccess(resp);
        JSONObject data = (JSONObject) resp.getData();
        // With no results, the response comes back untouched and the consumer is never called.
        if (data.getLong("total_results") == 0L) {
            return resp;
        }
        JSONArray objArr = data.getJSONArray(serviceImpl.getCollectionName());
        for (int i = 0; i < objArr.size(); i++) {
            JSONObject doObj = objArr.getJSONObject(i);
            cons.accept(i, doObj);
        }
        JSONObject map = new JSONObject();
        map.put("total_results", data.getLong("total_results"));
        map.put(serviceImpl.getCollectionName(), objArr);
        resp.setData(map);
        return resp;
    }

    /**
     * Uses the service's own isUseEntID setting to decide whether to add the ent_id condition.
     */
    public static <T> T getById(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, String id) {
        return getById(serviceImpl, session, id, serviceImpl.isUseEntID());
    }

    public static <T> T getById(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, String id, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        // Matches the service's key field against id, and also the ent field against the session's
        // ent_id when isEntId is true.
        Criteria criteria = Criteria.where(serviceImpl.getKeyfieldName()).is(id);
        if (isEntId)
            criteria = criteria.and(serviceImpl.getEntname()).is(session.getEnt_id());
        Query query = new Query(criteria);
        Class<T> entityClass = getBeanClass(serviceImpl);
        return template.selectOne(query, entityClass, serviceImpl.getCollectionName());
    }

    /**
     * Looks up the declared getBeanClass method on com.product.component.BaseServiceImpl and
     * invokes it on serviceImpl with access forced. Class, method, access and invocation failures
     * are wrapped in a ServiceRuntimeException naming the service class.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> getBeanClass(JDBCCompomentServiceImpl<T> serviceImpl) {
        Class<T> entityClass = null;
        try {
            Method method = Class.forName("com.product.component.BaseServiceImpl").getDeclaredMethod("getBeanClass");
            method.setAccessible(true);
            // Method.invoke throws IllegalArgumentException, which is not caught here, when
            // serviceImpl is not a BaseServiceImpl.
            entityClass = (Class<T>) method.invoke(serviceImpl);
        } catch (ReflectiveOperationException e) {
            throw new ServiceRuntimeException(String.format("类:[%s]获取类型异常:[%s]", serviceImpl.getClass(), e.getMessage()));
        }

        return entityClass;
    }

    /**
     * 按照paramsObject的key=value条件查询 默认 AND 条件
     *
     * @param serviceImpl  服务对象
     * @param session      事务对象
     * @param paramsObject 查询参数
     * @param <T>
     */
    public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        logger.info("useEntID =: " + serviceImpl.isUseEntID());
        T t = getT(serviceImpl, session, paramsObject, serviceImpl.isUseEntID());
        // This overload treats no match as an error, through ServiceAssert.assertNotNull; use the
        // isEntId overload to get null back instead.
        ServiceAssert.assertNotNull(t);
        return t;
    }

    public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Class<T> entityClass = getBeanClass(serviceImpl);

        // Starts from the ent_id condition or an empty Criteria, then ANDs one condition per
        // parameter entry. Example: {"status":"1","code":["A","B"]} becomes status = "1" AND code
        // IN ("A","B").
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id()) : new Criteria();
        Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Map.Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Object> param = ite.next();
            // Only Collection values (a JSONArray is a List) become IN conditions; arrays and all
            // other values, including null, are matched with is().
            if (param.getValue() instanceof Collection) {
                Object[] inparam = ((Collection<?>) param.getValue()).toArray();
                criteria = criteria.and(param.getKey()).in(inparam);
                continue;
            }
            criteria = criteria.and(param.getKey()).is(param.getValue());
        }
        Query query = new Query(criteria);
        return template.selectOne(query, entityClass, serviceImpl.getCollectionName());
    }

    /**
     * sort排序 获取第一个 用于 order by 取max (min)
     *
     * @param serviceImpl 实现
     * @param session     事务对象
     * @param sort        排序
     * @param paramsObject 传递参数
     * @return T
     */
    public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject) {
        T t = getFirst(serviceImpl, session, sort, paramsObject, serviceImpl.isUseEntID());
        // No row matching the filter is reported as an error, as in getT.
        ServiceAssert.assertNotNull(t);
        return t;
    }

    public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Class<T> entityClass = getBeanClass(serviceImpl);

        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id()) : new Criteria();
        Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Map.Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Object> param = ite.next();
            if (param.getValue() instanceof Collection) {
                Object[] inparam = ((Collection<?>) param.getValue()).toArray();
                criteria = criteria.and(param.getKey()).in(inparam);
                continue;
            }
            criteria = criteria.and(param.getKey()).is(param.getValue());
        }
        Query query = new Query(criteria);
        // Without a sort the row returned is whichever the store yields first; a descending sort
        // on a field gives that field's maximum and an ascending sort its minimum.
        if (sort != null)
            query.with(sort);
        // Limits the query to one row so selectOne sees at most one.
        query.limit(1);
        return template.selectOne(query, entityClass, serviceImpl.getCollectionName());
    }

    public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        logger.info("useEntID =: " + serviceImpl.isUseEntID());
        // A null sort means the list has no ordering applied.
        return listT(serviceImpl, session, null, paramsObject, serviceImpl.isUseEntID());
    }

    public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject) {
        return listT(serviceImpl, session, sort, paramsObject, serviceImpl.isUseEntID());
    }

    /**
     * Same criteria building as getT, but returns every matching row through template.select.
     */
    public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Class<T> entityClass = getBeanClass(serviceImpl);
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id()) : new Criteria();
        Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Map.Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Object> param = ite.next();
            if (param.getValue() instanceof Collection) {
                Object[] inparam = ((Collection<?>) param.getValue()).toArray();
                criteria = criteria.and(param.getKey()).in(inparam);
                continue;
            }
            criteria = criteria.and(param.getKey()).is(param.getValue());
        }
        Query query = new Query(criteria);
        if (sort != null)
            query.with(sort);
        return template.select(query, entityClass, serviceImpl.getCollectionName());
    }

    /**
     * 计算条数 以paramsObject中的条件为 count条件
     *
     * @param serviceImpl
     * @param session
     * @param paramsObject 查询条件
     * @return
     */
    public static long count(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        // Counts with the service's own isUseEntID setting.
        return count(serviceImpl, session, paramsObject, serviceImpl.isUseEntID());
    }

    /**
     * Counting needs no entity class, only the criteria and the collection name.
     */
    public static long count(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id()) : new Criteria();
        Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Map.Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Object> param = ite.next();
            if (param.getValue() instanceof Collection) {
                Object[] inparam = ((Collection<?>) param.getValue()).toArray();
                criteria = criteria.and(param.getKey()).in(inparam);
                continue;
            }
            criteria = criteria.and(param.getKey()).is(param.getValue());
        }
        Query query = new Query(criteria);
        return template.count(query, serviceImpl.getCollectionName());
    }

    /**
     * Copies the listed keys that are present into a new JSONObject sized to the key count; a key
     * mapped to null is still copied. Example: keys ("a","b") on {"a":1} give {"a":1}. The values
     * put are the same objects as in the source map.
     */
    public static JSONObject jsonCopy(Map<String, Object> paramsObject, String... keys) {
        JSONObject newparamsObject = new JSONObject(keys.length);
        for (String key : keys) {
            if (paramsObject.containsKey(key)) {
                newparamsObject.put(key, paramsObject.get(key));
            }
        }
        return newparamsObject;
    }

    /**
     * Batch form: the models go through a JSON round trip and are sent as an array under the
     * collection-name key, which is the shape onUpdate receives for several rows.
     */
    public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, List<T> models) {
        JSONArray modelArr = JSON.parseArray(JSON.toJSONString(models));
        JSONObject paramObject = new JSONObject();
        paramObject.put(serviceImpl.getCollectionName(), modelArr);
        ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
        ServiceAssert.isSuccess(resp);
    }

    /**
     * Single form: the model's fields become top-level keys of the parameter object rather than an
     * array under the collection name.
     */
    public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, T model) {
        JSONObject paramObject = JSON.parseObject(JSON.toJSONString(model));
        ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
        ServiceAssert.isSuccess(resp);
    }

    /**
     * Inserts one model as a flat JSON object and fails through ServiceAssert unless onInsert
     * succeeds.
     */
    public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, T model) {
        JSONObject paramObject = JSON.parseObject(JSON.toJSONString(model));
        ServiceResponse resp = serviceImpl.onInsert(session, paramObject);
        ServiceAssert.isSuccess(resp);
    }

    /**
     * Batch insert uses the same collection-name array shape as the batch update.
     */
    public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, List<T> models) {
        JSONArray modelArr = JSON.parseArray(JSON.toJSONString(models));
        JSONObject paramObject = new JSONObject();
        paramObject.put(serviceImpl.getCollectionName(), modelArr);
        ServiceResponse resp = serviceImpl.onInsert(session, paramObject);
        ServiceAssert.isSuccess(resp);
    }

    /**
     * 递归删除Map中value为null/""、空Map或空集合的key value
     *
     * @param map
     */
    @SuppressWarnings("unchecked")
    public static void mapRemoveNull(Map<String, Object> map) {
        // Removes entries through the key-set iterator, which deletes them from the map itself
        // without breaking the loop. Nested maps are cleaned first and then dropped if they end up
        // empty. Collections are dropped only when empty, and their elements are not cleaned.
        // Example: {"a":"", "b":{"c":null}, "d":[]} ends as {}.
        Set<String> keys = map.keySet();
        Iterator<String> ite = keys.iterator();
        while (ite.hasNext()) {
            String key = ite.next();
            Object obj = map.get(key);
            if (obj instanceof Map) {
                mapRemoveNull((Map<String, Object>) obj);
                if (((Map<?, ?>) obj).isEmpty()) {
                    ite.remove();
                }
                continue;
            } else if (obj instanceof Collection) {
                if (((Collection<?>) obj).size() == 0) {
                    ite.remove();
                }
                continue;
            } else if (StringUtils.isEmpty(obj)) {
                ite.remove();
            }
        }
    }

    /**
     * Formats the session user as "[code]name". Example: user_code "001" and user_name "admin"
     * give "[001]admin", and a null field is printed as "null".
     */
    public static String getCreator(ServiceSession session) {
        return String.format("[%s]%s", session.getUser_code(), session.getUser_name());
    }

}
