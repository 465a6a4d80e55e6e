package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.product.annotation.ReferQueryImpl;
import com.product.annotation.ReferServiceImpl;
import com.product.annotation.UniqueKeyImpl;
import com.product.annotation.VerificationImpl;
import com.product.exception.ServiceException;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Storage service backed by FMybatisTemplate. Every data call first hands the session to the
 * template through onSetContext, so the call runs with that session's context.
 */
public abstract class JDBCCompomentServiceImpl<X> extends BaseCompomentServiceImpl<FMybatisTemplate, X> {
    @Autowired
    protected RestTemplate restTemplate;

    private FMybatisTemplate mybatisTemplate;

    @Override
    public FMybatisTemplate getTemplate() {
        return this.mybatisTemplate;
    }

    private boolean upsert = true;

    /**
     * Registers four plugins in this order: verification, referenced-storage query,
     * referenced-service query, unique-key check.
     */
    public JDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(collectionName, keyfieldName);
        this.mybatisTemplate = mybatisTemplate;
        // Inside the anonymous plugin classes, "this" is the plugin itself, so the service's
        // templates are reached through this captured reference.
        final JDBCCompomentServiceImpl<X> self = this;

        //#region 添加数据校验插件
        VerificationImpl verificationPlugin = new VerificationImpl() {
        };
        addPlugins(verificationPlugin);
        //#endregion

        //#region 添加关联存储查询插件
        ReferQueryImpl<FMybatisTemplate> referQueryPlugin = new ReferQueryImpl<FMybatisTemplate>() {

            @Override
            protected FMybatisTemplate getTemplate() {
                // Returns the service's own template, so referenced lookups use the same channel
                // as the service.
                return self.getTemplate();
            }

            @Override
            public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
                // The subclass hook gets the first say. A non-null result means it handled the
                // field, and the plugin's default setter is skipped.
                Object response = onAnnotationSet(targetObject, fieldname, fieldValue);
                if (response == null) {
                    super.onValueSet(targetObject, fieldname, fieldValue);
                }
            }

            @Override
            public Object onValueGet(Object targetObject, String fieldname) {
                // A non-null value from the hook is returned as is. Null falls back to the
                // plugin's own lookup, so the hook cannot force a null result.
                Object response = onAnnotationGet(targetObject, fieldname);
                if (response == null) {
                    response = super.onValueGet(targetObject, fieldname);
                }
                return response;
            }

        };
        addPlugins(referQueryPlugin);
        //#endregion

        //#region 添加服务查询接口插件
        ReferServiceImpl<RestTemplate> referServicePlugin = new ReferServiceImpl<RestTemplate>() {

            @Override
            protected RestTemplate getTemplate() {
                // Reads the field when called rather than capturing it in the constructor. Spring
                // injects the @Autowired field only after construction, so a value captured in the
                // constructor would still be null.
                return self.restTemplate;
            }

            @Override
            public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
                Object response = onAnnotationSet(targetObject, fieldname, fieldValue);
                if (response == null) {
                    super.onValueSet(targetObject, fieldname, fieldValue);
                }
            }

            @Override
            public Object onValueGet(Object targetObject, String fieldname) {
                Object response = onAnnotationGet(targetObject, fieldname);
                if (response == null) {
                    response = super.onValueGet(targetObject, fieldname);
                }
                return response;
            }

        };
        addPlugins(referServicePlugin);
        //#endregion

        //#region 添加唯一约束校验插件
        UniqueKeyImpl<FMybatisTemplate> uniqueKeyPlugin = new UniqueKeyImpl<FMybatisTemplate>() {
            @Override
            protected FMybatisTemplate getTemplate() {
                return self.getTemplate();
            }
        };
        addPlugins(uniqueKeyPlugin);
        //#endregion


    }

    /**
     * The default returns null, so both referencing plugins use their built-in handling. Override
     * this and return non-null to take over a field.
     */
    public Object onAnnotationSet(Object targetObject, String fieldname, Object fieldValue) {
        return null;
    }

    public Object onAnnotationGet(Object targetObject, String fieldname) {
        return null;
    }

    /**
     * When true (the default), an upsert whose update touches no rows falls back to an insert.
     */
    public boolean isUpsert() {
        return upsert;
    }

    public void setUpsert(boolean upsert) {
        this.upsert = upsert;
    }

    /**
     * 查询数据量
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          查询条件
     * @param collectionName 文档名称
     * @return 数据量
     */
    @Override
    protected long onCount(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
        template.onSetContext(session);
        System.out.println(query.toString());
        return template.count(query, collectionName);
    }

    /**
     * 查询数据
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          查询条件
     * @param entityClass    数据集合泛型
     * @param collectionName 文档名称
     * @return 查询数据
     */
    @Override
    protected <T> List<T> onFind(ServiceSession session, FMybatisTemplate template, Query query, Class<T> entityClass, String collectionName) {
        template.onSetContext(session);
        return template.select(query, entityClass, collectionName);
    }

    /**
     * 查询单个数据对象
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          查询条件
     * @param entityClass    数据集合泛型
     * @param collectionName 文档名称
     * @return 查询数据
     */
    protected <T> T onFindOne(ServiceSession session, FMybatisTemplate template, Query query, Class<T> entityClass, String collectionName) {
        template.onSetContext(session);
        return template.selectOne(query, entityClass, collectionName);
    }

    /**
     * 插入前数据填充方法
     *
     * @param query  查询条件（Update中可能包含插入时的数据）
     * @param update 更新条件（包含更新的数据）
     * @return 插入数据
     */
    protected abstract DBObject onBeforeRowInsert(Query query, Update update);

    /**
     * Builds the insert row in this order: $set values, then $setOnInsert values, then the query
     * criteria. Each later putAll overwrites earlier keys, so query values win. Example: $set
     * {status:1} with query {id:7, status:0} gives {status:0, id:7}. Entries that are not
     * DBObjects are ignored.
     */
    protected DBObject onDefaultRowInsert(Query query, Update update) {
        DBObject dbInsert = new BasicDBObject();
        DBObject dbUpdateObject = update.getUpdateObject();
        Object oDataSet = dbUpdateObject.get("$set");
        Object oDataInsert = dbUpdateObject.get("$setOnInsert");

        if (oDataSet != null && oDataSet instanceof DBObject) {
            dbInsert.putAll((DBObject) oDataSet);
        }
        if (oDataInsert != null && oDataInsert instanceof DBObject) {
            dbInsert.putAll((DBObject) oDataInsert);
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
    protected int onUpsertd(ServiceSession session, FMybatisTemplate template, Query query, Update update, String collectionName) {
        template.onSetContext(session);
        int n = template.update(query, update, collectionName);
        // The insert runs only when no row was updated and upsert is enabled. The returned count
        // is the insert's count in that case, otherwise the update's.
        if (n <= 0 && isUpsert()) {
            DBObject dbInsert = onBeforeRowInsert(query, update);
            n = template.insert(dbInsert, collectionName);
        }
        return n;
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
    protected void onUpsert(ServiceSession session, FMybatisTemplate template, Query query, Update update, String collectionName) {
        template.onSetContext(session);
        int n = template.update(query, update, collectionName);
        // Same fallback as onUpsertd, but the affected-row count is not returned.
        if (n <= 0 && isUpsert()) {
            DBObject dbInsert = onBeforeRowInsert(query, update);
            template.insert(dbInsert, collectionName);
        }
    }

    /**
     * 更新默认文档中的数据
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          更新条件
     * @param update         更新数据行
     * @param collectionName 文档名称
     * @return 更新记录量
     */
    @Override
    protected int onUpdate(ServiceSession session, FMybatisTemplate template, Query query, Update update, String collectionName) {
        template.onSetContext(session);
        return template.update(query, update, collectionName);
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
    protected void onInsert(ServiceSession session, FMybatisTemplate template, JSONObject dataRow, String collectionName) {
        template.onSetContext(session);
        template.insert(dataRow, collectionName);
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
    protected int onInsertd(ServiceSession session, FMybatisTemplate template, JSONObject dataRow, String collectionName) {
        template.onSetContext(session);
        return template.insert(dataRow, collectionName);
    }

    /**
     * 删除默认文档下查询创建的数据
     *
     * @param session        会话信息
     * @param template       数据库通道
     * @param query          删除条件
     * @param collectionName 文档名称
     * @return 删除数据量
     */
    @Override
    protected int onRemoved(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
        template.onSetContext(session);
        return template.delete(query, collectionName);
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
    protected void onRemove(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
        template.onSetContext(session);
        template.delete(query, collectionName);
    }

    /**
     * 根据ID查询数据
     *
     * @param session      会话信息
     * @param template     数据库通道
     * @param paramsObject id
     * @return 对应存储中的的实例对象
     * @throws Exception 异常信息
     */
    protected X getBeanById(ServiceSession session, FMybatisTemplate template, JSONObject paramsObject) throws Exception {
        // The key field must be present in the parameters, otherwise ServiceException 10005 is
        // thrown.
        if (!paramsObject.containsKey(getKeyfieldName())) {
            throw new ServiceException("10005", "dependency {0} is illegal key", getKeyfieldName());
        }
        // Also filters on the session's entId, so only rows of the caller's enterprise can match.
        Criteria criteria = Criteria.where(getKeyfieldName()).is(paramsObject.get(getKeyfieldName())).and("entId").is(session.getEnt_id());
        Query query = new Query(criteria);
        return template.selectOne(query, getBeanClass(), getCollectionName());
    }

    /**
     * Looks up the "tagurl" row whose tag equals the request's tag. It stores that row's url with
     * "&token=<token>" appended, and copies its tname. The stored url must already carry a query
     * string, because the token is joined with "&". Example: "report?id=3" with token abc gives
     * "report?id=3&token=abc".
     */
    @Override
    public String onBeforeExportData(String params) throws Exception {
        JSONObject jsonparam = JSONObject.parseObject(params);
        String tag = jsonparam.getString("tag");
        String token = jsonparam.getString("token");
        //存在对应的tag打印标签
        Criteria criteria = Criteria.where("tag").is(tag);
        Query query = new Query(criteria);
        Map<String, Object> tagUrlMap = getTemplate().selectOne(query, Map.class, "tagurl");
        String url = tagUrlMap == null ? null : (String) tagUrlMap.get("url");
        // A missing row and an empty url both end in the same exception.
        if (StringUtils.isEmpty(url)) {
            throw new Exception("导出文件失败：没有配置导出标签对应的url！");
        }
        jsonparam.put("url",url+"&token="+token);
        jsonparam.put("tname",tagUrlMap.get("tname"));
        return jsonparam.toJSONString();
    }
}
