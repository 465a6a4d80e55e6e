/*
 * Static helpers that run common reads and writes against a JDBCCompomentServiceImpl. One route
 * goes through the service's onQuery/onUpdate and checks the ServiceResponse with ServiceAssert.
 * The other takes the service's FMybatisTemplate, calls onSetContext with the session first, and
 * runs a Spring Data Criteria query against the service's collection name. Query builders AND an
 * enterprise-id equality on the service's ent field unless isEntId is false, then add one
 * condition per parameter entry. The paging and null-removal helpers rewrite parameter maps in
 * place.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.exception.NotDataRuntimeException;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 提供一些组件级别的method
 */
public class ComponentUtil {

    private ComponentUtil() {
    }

    /**
     * 查询单条记录
     *
     * @param paramsObject 参数
     * @param cons         处理方法 (参数0 单个数据库对象,返回结果包含根节点)
     * @return ServiceResponse data:{ collectionname:{data}}
     */
    public static ServiceResponse doOne(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, Consumer<JSONObject> cons) {
        // The response must pass ServiceAssert before its data is read as a JSONObject holding
        // total_results and a row array under the collection name.
        ServiceResponse resp = serviceImpl.onQuery(session, paramsObject);
        ServiceAssert.isSuccess(resp);
        JSONObject data = (JSONObject) resp.getData();
        JSONObject doobj = new JSONObject();
        // getLongValue gives 0 when total_results is absent, so a missing count counts as no data.
        // Zero rows throws NotDataRuntimeException and more than one throws
        // ServiceRuntimeException, so only exactly one row reaches the callback.
        if (data.getLongValue("total_results") == 0) {
            throw new NotDataRuntimeException(String.format("table:[%s]查询到[%s]条结果", serviceImpl.getCollectionName(), data.getString("total_results")));
        } else if (data.getLongValue("total_results") == 1) {
            doobj = data.getJSONArray(serviceImpl.getCollectionName()).getJSONObject(0);
        } else {
            throw new ServiceRuntimeException(String.format("table:[%s]查询到[%s]条结果", serviceImpl.getCollectionName(), data.getString("total_results")));
        }
        // The callback may change doobj in place, and the changed row is what gets returned. The
        // data is then replaced by {collectionName: row}, so total_results is dropped.
        cons.accept(doobj);
        JSONObject map = new JSONObject();
        map.put(serviceImpl.getCollectionName(), doobj);
        resp.setData(map);
        return resp;
    }

    /**
     * 查询单条记录
     *
     * @param paramsObject 参数
     * @return ServiceResponse data
     */
    public static ServiceResponse doOne(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        // Runs doOne with a no-op callback, keeping its exactly-one-row check.
        return doOne(serviceImpl, session, paramsObject, o -> {
        });
    }


    /**
     * 循环查询处理方法
     *
     * @param paramsObject 参数
     * @param cons         处理方法 参数0:ForEach下一个
     */
    public static ServiceResponse doForEach(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, BiConsumer<Integer, JSONObject> cons) {
        ServiceResponse resp = serviceImpl.onQuery(session, paramsObject);
        ServiceAssert.isSuccess(resp);
        JSONObject data = (JSONObject) resp.getData();
        // With no rows, the response is returned as onQuery gave it, skipping the rebuild below.
        if (data.getLong("total_results") == 0) {
            return resp;
        }
        JSONArray objArr = data.getJSONArray(serviceImpl.getCollectionName());
        // The callback gets the zero-based index and the row. Changes to the row stay in objArr
        // and so end up in the response.
        for (int i = 0; i < objArr.size(); i++) {
            JSONObject doObj = objArr.getJSONObject(i);
            cons.accept(i, doObj);
        }
        // The rebuilt data keeps only total_results and the row array; any other keys from onQuery
        // are dropped.
        JSONObject map = new JSONObject();
        map.put("total_results", data.getLong("total_results"));
        map.put(serviceImpl.getCollectionName(), objArr);
        resp.setData(map);
        return resp;
    }

    /**
     * 更新表数据
     */
    public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, List<T> models) {
        // Round-trips the list through fastjson so the models become a JSONArray, which is sent to
        // onUpdate as {collectionName: [rows]}.
        JSONArray modelArr = JSON.parseArray(JSON.toJSONString(models));
        JSONObject paramObject = new JSONObject();
        paramObject.put(serviceImpl.getCollectionName(), modelArr);
        ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
        ServiceAssert.isSuccess(resp);
    }

    /**
     * 更新表数据
     */
    public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, T model) {
        // A single model is sent as its own JSON object, not wrapped under the collection name as
        // in the list overload.
        JSONObject paramObject = JSON.parseObject(JSON.toJSONString(model));
        ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
        ServiceAssert.isSuccess(resp);
    }

    /**
     * 插入表数据
     */
    public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, T model) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        // The context is set on the template before the insert, as in every template-based helper
        // here.
        template.onSetContext(session);
        int result = template.insert(model, serviceImpl.getCollectionName());
        // A result of 0 or less counts as failure, and the message names the table.
        ServiceAssert.isTrue(result > 0, String.format("table:[%s]插入失败了", serviceImpl.getCollectionName()));
    }


    /**
     * 插入表数据
     */
    public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, List<T> models) {
        // Inserts one model at a time in list order. Each call sets the context again and checks
        // its own result.
        models.forEach(o -> insert(serviceImpl, session, o));
    }


    /**
     * 根据主键字段,获取对象
     */
    public static <T> T getById(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, String id) {
        // Defaults isEntId to true, so the lookup is limited to the session's enterprise.
        return getById(serviceImpl, session, id, true);
    }

    /**
     * 根据主键字段,获取对象
     */
    public static <T> T getById(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, String id, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        // Matches the service's key field to id, and with isEntId the ent field must also equal
        // session.getEnt_id(). Example: key field id and ent field ent_id with id "7" give id =
        // "7" AND ent_id = the session's enterprise.
        Criteria criteria = Criteria.where(serviceImpl.getKeyfieldName()).is(id);
        if (isEntId) {
            criteria = criteria.and(serviceImpl.getEntname()).is(session.getEnt_id());
        }
        Query query = new Query(criteria);
        // The entity class is obtained by reflection, so serviceImpl must be a BaseServiceImpl.
        Class<T> entityClass = getBeanClass(serviceImpl);
        return template.selectOne(query, entityClass, serviceImpl.getCollectionName());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> getBeanClass(JDBCCompomentServiceImpl<T> serviceImpl) {
        Class<T> entityClass = null;
        try {
            // 反射 serviceImpl:BaseServiceImpl getBeanClass Method
            Method method = Class.forName("com.product.component.BaseServiceImpl").getDeclaredMethod("getBeanClass");
            // setAccessible lets the call reach getBeanClass even when it is not public.
            method.setAccessible(true);
            // invoke runs getBeanClass on serviceImpl itself and casts the returned Class to
            // Class<T>.
            entityClass = (Class<T>) method.invoke(serviceImpl);
        } catch (ReflectiveOperationException e) {
            throw new ServiceRuntimeException(String.format("类:[%s]获取类型异常:[%s]", serviceImpl.getClass(), e.getMessage()));
        }
        return entityClass;
    }

    /**
     * 获取对象
     */
    public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        // Defaults isEntId to true.
        return getT(serviceImpl, session, paramsObject, true);
    }


    /**
     * 获取对象
     */
    public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Class<T> entityClass = getBeanClass(serviceImpl);
        // With isEntId false the query starts from an empty Criteria, so only the parameters
        // filter rows.
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id())
                : new Criteria();
        // 写入参数
        Set<Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Entry<String, Object>> ite = entrys.iterator();
        // Each entry ANDs key = value, and unlike listT a Collection value is matched by equality,
        // not IN. Example: {shop_code:"S1"} with isEntId gives ent = the session's enterprise AND
        // shop_code = "S1".
        while (ite.hasNext()) {
            Entry<String, Object> param = ite.next();
            criteria = criteria.and(param.getKey()).is(param.getValue());
        }
        Query query = new Query(criteria);
        // The collection name is passed explicitly rather than derived from the entity class.
        return template.selectOne(query, entityClass, serviceImpl.getCollectionName());
    }


    /**
     * 获取对象
     */
    public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject) {
        // Defaults isEntId to true.
        return getFirst(serviceImpl, session, sort, paramsObject, true);
    }


    /**
     * 获取对象
     */
    public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Class<T> entityClass = getBeanClass(serviceImpl);
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id())
                : new Criteria();
        // 写入参数
        Set<Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Entry<String, Object> param = ite.next();
            criteria = criteria.and(param.getKey()).is(param.getValue());
        }
        Query query = new Query(criteria);
        // Sort is optional; without it, "first" is whichever match the store returns first.
        if (sort != null) {
            query.with(sort);
        }
        // Limiting to one row makes the first match under the sort the result of selectOne.
        query.limit(1);
        return template.selectOne(query, entityClass, serviceImpl.getCollectionName());
    }

    /**
     * 数组表达获取
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        // Uses no sort and sets isEntId to true.
        return listT(serviceImpl, session, null, paramsObject, true);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject) {
        // Defaults isEntId to true.
        return listT(serviceImpl, session, sort, paramsObject, true);
    }

    /**
     * 数组表达获取
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        Class<T> entityClass = getBeanClass(serviceImpl);
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id())
                : new Criteria();
        // 写入参数
        Set<Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Entry<String, Object> param = ite.next();
            // Collection values become IN conditions over their elements and other values become
            // equality. Example: {status:[1,2], shop_code:"S1"} gives status IN (1,2) AND
            // shop_code = "S1".
            if (param.getValue() instanceof Collection) {
                Object[] inparam = ((Collection<Object>) param.getValue()).toArray();
                criteria = criteria.and(param.getKey()).in(inparam);
            } else {
                // is 包含LIKE
                criteria = criteria.and(param.getKey()).is(param.getValue());
            }
        }

        Query query = new Query(criteria);
        if (sort != null) {
            query.with(sort);
        }
        // Returns every match, with no limit or paging applied here.
        return template.select(query, entityClass, serviceImpl.getCollectionName());
    }


    /**
     * 统计数量
     */
    public static long count(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject) {
        // Defaults isEntId to true.
        return count(serviceImpl, session, paramsObject, true);
    }

    /**
     * 统计数量
     */
    public static long count(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, boolean isEntId) {
        FMybatisTemplate template = serviceImpl.getTemplate();
        template.onSetContext(session);
        // Builds the same criteria as listT, IN for collections and equality otherwise, but with
        // no sort.
        Criteria criteria = isEntId ? Criteria.where(serviceImpl.getEntname()).is(session.getEnt_id())
                : new Criteria();
        // 写入参数
        Set<Entry<String, Object>> entrys = paramsObject.entrySet();
        Iterator<Entry<String, Object>> ite = entrys.iterator();
        while (ite.hasNext()) {
            Entry<String, Object> param = ite.next();
            if (param.getValue() instanceof Collection) {
                @SuppressWarnings("unchecked")
                Object[] inparam = ((Collection<Object>) param.getValue()).toArray();
                criteria = criteria.and(param.getKey()).in(inparam);
            } else {
                // is 包含LIKE
                criteria = criteria.and(param.getKey()).is(param.getValue());
            }
        }
        Query query = new Query(criteria);
        // Counts by collection name alone, with no entity class needed.
        return template.count(query, serviceImpl.getCollectionName());
    }

    /**
     * 对象复制
     *
     * @param paramsObject 原参数
     * @param keys         复制字段名
     */
    public static JSONObject jsonCopy(Map<String, Object> paramsObject, String... keys) {
        // Copies only keys present in the source, even when the value is null. Example: source
        // {a:1, b:null} with keys a, b, c gives {a:1, b:null}.
        JSONObject newparamsObject = new JSONObject(keys.length);
        for (String key : keys) {
            if (paramsObject.containsKey(key)) {
                newparamsObject.put(key, paramsObject.get(key));
            }
        }
        return newparamsObject;
    }

    /**
     * 入参 处理分页
     */
    public static void parsePage(JSONObject paramsObject) {
        int defLimit = 0; // 如果不存在limit,写入默认大小
        int defOffset = BeanConstant.QueryPage.DEFAULT_PAGESIZE; // 如果不存在offset,写入默认大小
        // Paging is computed only when both page_no and page_size exist; if either is missing, the
        // defaults below are used.
        if (paramsObject.containsKey("page_no") && paramsObject.containsKey("page_size")) {
            int page_no = paramsObject.getIntValue("page_no");
            int page_size = paramsObject.getIntValue("page_size");
            int offset = page_size <= 0 ? defOffset : page_size;
            // 第n页:limit+=(n-1)pagesize offset写入pagesize
            int limit = (page_no <= 0) ? defLimit
                    : (page_no - 1) * offset;
            // "limit" gets the rows skipped and "offset" the page size. page_no 3 with page_size
            // 20 gives limit 40, offset 20. page_no of 0 or less starts at 0. page_size of 0 or
            // less pages by DEFAULT_PAGESIZE.
            paramsObject.put("limit", limit);
            paramsObject.put("offset", offset);
        } else {
            paramsObject.put("limit", defLimit);
            paramsObject.put("offset", defOffset);
        }

    }

    /**
     * 移除空字段
     *
     * @param map 参数
     */
    @SuppressWarnings("unchecked")
    public static void mapRemoveNull(Map<String, Object> map) {
        // Removes entries through the iterator, so they can be dropped during the walk without a
        // ConcurrentModificationException.
        Set<String> keys = map.keySet();
        Iterator<String> ite = keys.iterator();
        while (ite.hasNext()) {
            String key = ite.next();
            Object obj = map.get(key);
            // Nested maps are cleaned first, then removed if they end up empty. Example:
            // {a:{b:""}} becomes {}.
            if (obj instanceof Map<?, ?>) {
                mapRemoveNull((Map<String, Object>) obj);
                if (((Map<?, ?>) obj).isEmpty()) {
                    ite.remove();
                }
            } else if (StringUtils.isEmpty(obj)) {
                // Reached when the value is null or ""; other values such as 0 or " " are kept.
                ite.remove();
            } else if (key.equalsIgnoreCase("LIKE") &&
                    StringUtils.isEmpty(obj.toString().replaceAll("%", ""))
            ) {
                // A key named LIKE, in any letter case, is removed when its value is only % signs.
                // "%%" goes, while "%a%" stays.
                ite.remove();
            }
        }
    }

}
