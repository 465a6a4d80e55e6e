/*
 * Base service for entities kept through an FMybatisTemplate but addressed with Spring Data Mongo
 * Query and Update objects. The constructor stores the template, builds the TemplateQuery that
 * every dataQuery and dataQueryFirst overload goes through, and then registers four plugins in
 * this order: field verification, reference lookup by template, reference lookup over REST, and
 * the unique-key check. Each storage hook overridden from BaseCompomentServiceImpl first binds the
 * session to the template with onSetContext and then calls the template, passing mycatState as its
 * last argument. Upserts try an update first and insert a row from onBeforeRowInsert only when
 * nothing was updated and upsert is on.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.annotation.ReferQueryImpl;
import com.product.annotation.ReferServiceImpl;
import com.product.annotation.UniqueKeyImpl;
import com.product.annotation.VerificationImpl;
import com.product.exception.ServiceException;
import com.product.model.ServiceSession;
import com.product.query.StorageQuery;
import com.product.query.TemplateQuery;
import com.product.storage.template.FMybatisTemplate;
import com.shiji.core.util.I18nUtil;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public abstract class JDBCCompomentServiceImpl<X> extends BaseCompomentServiceImpl<FMybatisTemplate,X> {
	@Autowired
	protected RestTemplate restTemplate;

	/**
	 * Set once in the constructor; the plugins read it through getTemplate on each call rather
	 * than keeping their own copy.
	 */
	private FMybatisTemplate mybatisTemplate;
	@Override
	public FMybatisTemplate getTemplate() {
		return mybatisTemplate;
	}

	/**
	 * True by default, so onUpsert and onUpsertd insert when the update touches no row; with false
	 * they act as plain updates.
	 */
	private boolean upsert = true;
	/**
	 * Passed unchanged to every template call in this class; it starts at 0 and only changes
	 * through setMycatState.
	 */
	private int mycatState = 0;
	protected TemplateQuery dataQuery;
	/**
	 * Resolves X from the concrete subclass's declaration, for example a subclass of
	 * JDBCCompomentServiceImpl<Order> gives Order.class; when X cannot be resolved,
	 * GenericTypeResolver returns null.
	 */
	final Class<X> beanClass = (Class<X>) GenericTypeResolver.resolveTypeArgument(getClass(), JDBCCompomentServiceImpl.class);
	@Override
	protected Class<X> getBeanClass(){
		return beanClass;
	}
	public void setMycatState(int mycatState) {
		this.mycatState = mycatState;
	}
	public int getMycatState() {
		return mycatState;
	}

	/**
	 * Called from the constructor before any plugin below is added, so an override runs before the
	 * subclass's own fields are set.
	 */
	protected void onInitDataQuery(FMybatisTemplate mybatisTemplate)  {
		this.dataQuery = StorageQuery.with(mybatisTemplate, getPlugins());
	}
	protected TemplateQuery getDataQuery() {
		return this.dataQuery;
	}
	/**
	 * Overloads that take no collection name use getCollectionName(), and those that take no class
	 * use getBeanClass(); every overload ends in getDataQuery().
	 */
	@Override
	public X dataQueryFirst(ServiceSession session, Query query){
		return dataQueryFirst(session, query, getCollectionName() , getBeanClass());
	}
	public X dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
		return dataQueryFirst(session, paramsObject, getCollectionName(),getBeanClass());
	}
	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject,Class<T> classzz) {
		return getDataQuery().queryFirst(session, paramsObject, getCollectionName(), classzz);
	}
	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject,String collectionName,Class<T> classzz) {
		return getDataQuery().queryFirst(session, paramsObject, collectionName, classzz);
	}
	public <T> T dataQueryFirst(ServiceSession session, Query query, String collectionName , Class<T> classzz){
		return getDataQuery().queryFirst(session, query, collectionName , classzz);
	}
	public List<X> dataQuery(ServiceSession session, Query query){
		return dataQuery(session, query, getCollectionName() , getBeanClass());
	}
	public List<X> dataQuery(ServiceSession session, JSONObject paramsObject) {
		return dataQuery(session, paramsObject, getCollectionName(),getBeanClass());
	}
	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject,Class<T> classzz) {
		return getDataQuery().query(session, paramsObject, getCollectionName(), classzz);
	}
	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject,String collectionName,Class<T> classzz) {
		return getDataQuery().query(session, paramsObject, collectionName, classzz);
	}
	public <T> List<T> dataQuery(ServiceSession session, Query query, String collectionName , Class<T> classzz){
		return getDataQuery().query(session, query, collectionName , classzz);
	}

	public JDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate,String collectionName,String keyfieldName) {
		super(collectionName,keyfieldName);
		this.mybatisTemplate = mybatisTemplate;
		// The anonymous plugins read the template and restTemplate through self at call time;
		// restTemplate is field-injected after construction and is still null while this
		// constructor runs.
		final JDBCCompomentServiceImpl<X> self = this;
		onInitDataQuery(this.mybatisTemplate);
		//数据验证
		VerificationImpl verification = new VerificationImpl() { };
		this.addPlugins(verification);
		//外键引用查询
		ReferQueryImpl<FMybatisTemplate> referQuery = new ReferQueryImpl<FMybatisTemplate>() {
			@Override
			protected FMybatisTemplate getTemplate() { return self.getTemplate(); }
			@Override
			public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
				// A non-null result from onAnnotationSet means the subclass handled the field, so
				// the plugin's own set is skipped.
				Object response = JDBCCompomentServiceImpl.this.onAnnotationSet(targetObject, fieldname, fieldValue);
				if(response == null){
					super.onValueSet(targetObject, fieldname, fieldValue);
				}
			}
			@Override
			public Object onValueGet(Object targetObject, String fieldname) {
				// The subclass hook is asked first; the plugin's own reading is used only when it
				// returns null.
				Object response =  JDBCCompomentServiceImpl.this.onAnnotationGet(targetObject, fieldname);
				if(response == null){
					response =  super.onValueGet(targetObject, fieldname);
				}
				return response;
			}
		};
		this.addPlugins(referQuery);
		//外键引用服务
		ReferServiceImpl<RestTemplate> referService = new ReferServiceImpl<RestTemplate>() {
			@Override
			protected RestTemplate getTemplate() { return self.restTemplate; }
			@Override
			public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
				Object response = JDBCCompomentServiceImpl.this.onAnnotationSet(targetObject, fieldname, fieldValue);
				if(response == null){
					super.onValueSet(targetObject, fieldname, fieldValue);
				}
			}
			@Override
			public Object onValueGet(Object targetObject, String fieldname) {
				Object response =  JDBCCompomentServiceImpl.this.onAnnotationGet(targetObject, fieldname);
				if(response == null){
					response =  super.onValueGet(targetObject, fieldname);
				}
				return response;
			}
		};
		this.addPlugins(referService);
		//唯一键检测
		UniqueKeyImpl<FMybatisTemplate> uniqueKey = new UniqueKeyImpl<FMybatisTemplate>() {
			@Override
			protected FMybatisTemplate getTemplate() { return self.getTemplate(); }
		};
		this.addPlugins(uniqueKey);
	}
	
	/**
	 * Both hooks return null here, meaning not handled, so the plugins fall back to their own
	 * field access unless a subclass overrides them.
	 */
	public Object onAnnotationSet(Object targetObject, String fieldname, Object fieldValue) { return null;}
	public Object onAnnotationGet(Object targetObject, String fieldname) { return null; }
	
	public boolean isUpsert() {
		return upsert;
	}

	public void setUpsert(boolean upsert) {
		this.upsert = upsert;
	}

	@Override
	protected long onCount(ServiceSession session,FMybatisTemplate template,Query query,String collectionName) {
		template.onSetContext(session);
		System.out.println(query.toString());
		return template.count(query,collectionName,getMycatState());
	}
	@Override
	protected <T> List<T> onFind(ServiceSession session,FMybatisTemplate template,Query query,Class<T> entityClass,String collectionName) {
		template.onSetContext(session);
		return template.select(query, entityClass, collectionName, getMycatState());
	}

	protected <T> T onFindOne(ServiceSession session,FMybatisTemplate template,Query query,Class<T> entityClass,String collectionName) {
		template.onSetContext(session);
		return template.selectOne(query, entityClass,collectionName, getMycatState());
	}

	protected abstract Document onBeforeRowInsert(Query query,Update update);
	/**
	 * Builds the row to insert when an upsert's update matched nothing, merging $set, then
	 * $setOnInsert, then the query's own fields, each later put overwriting the same key. Example:
	 * query {code:"A"} with $set {name:"x", code:"B"} gives {name:"x", code:"A"}.
	 */
	protected Document onDefaultRowInsert(Query query,Update update) {
		Document dbInsert = new Document();
		Document dbUpdateObject = update.getUpdateObject();
		Object oDataSet = dbUpdateObject.get("$set");
		Object oDataInsert = dbUpdateObject.get("$setOnInsert");
		if(oDataSet != null && oDataSet instanceof Document) {
			dbInsert.putAll((Document)oDataSet);
		}
		if(oDataInsert != null && oDataInsert instanceof Document) {
			dbInsert.putAll((Document)oDataInsert);
		}
		dbInsert.putAll(query.getQueryObject());
		return dbInsert;
	}
	/**
	 * 带更新行数返回插入
	 * @param session 会话上下文
	 * @param template 数据模板
	 * @param query 查询条件
	 * @param update 更新行
	 * @param collectionName 集合名
	 * @return 影响行数
	 */
	@Override
	protected int onUpsertd(ServiceSession session,FMybatisTemplate template,Query query,Update update, String collectionName) {
		template.onSetContext(session);
		int n = template.update(query, update,collectionName,getMycatState());
		// The update count decides the insert: 0 rows updated with upsert on means the row does
		// not exist yet, so the row from onBeforeRowInsert is inserted and its count returned
		// instead.
		if(n <= 0 && isUpsert()){
			Document dbInsert = onBeforeRowInsert(query,update);
			n = template.insert(dbInsert, collectionName,getMycatState());
		}
		return n;
	}
	@Override
	protected void onUpsert(ServiceSession session,FMybatisTemplate template,Query query,Update update, String collectionName) {
		template.onSetContext(session);
		int n = template.update(query, update,collectionName,getMycatState());
		if(n <= 0 && isUpsert()){
			Document dbInsert = onBeforeRowInsert(query,update);
			template.insert(dbInsert, collectionName,getMycatState());
		}
	}
	@Override
	protected int onUpdate(ServiceSession session,FMybatisTemplate template,Query query,Update update, String collectionName) {
		template.onSetContext(session);
		return template.update(query, update, collectionName,getMycatState());
	}
	
	/**
	 * 插入
	 * @param session 会话上下文
	 * @param template 数据模板
	 * @param dataRow 插入数据对象
	 * @param collectionName 集合名
	 */
	@Override
	protected void onInsert(ServiceSession session,FMybatisTemplate template,JSONObject dataRow, String collectionName) {
		template.onSetContext(session);
		template.insert(dataRow, collectionName,getMycatState());
	}

	/**
	 * 带影响行数返回插入
	 * @param session 会话上下文
	 * @param template 数据模板
	 * @param dataRow 插入数据对象
	 * @param collectionName 集合名
	 * @return 影响行数
	 */
	@Override
	protected int onInsertd(ServiceSession session,FMybatisTemplate template,JSONObject dataRow, String collectionName) {
		template.onSetContext(session);
		return template.insert(dataRow, collectionName,getMycatState());
	}
	@Override
	protected int onRemoved(ServiceSession session,FMybatisTemplate template,Query query, String collectionName) {
		template.onSetContext(session);
		return template.delete(query, collectionName,getMycatState());
	}
	@Override
	protected void onRemove(ServiceSession session,FMybatisTemplate template,Query query, String collectionName) {
		template.onSetContext(session);
		template.delete(query, collectionName,getMycatState());
	}

	protected X getBeanById(ServiceSession session,FMybatisTemplate template,JSONObject paramsObject) throws Exception {
		// Without the key field in the parameters no lookup is made; the error text names the
		// missing field.
		if(!paramsObject.containsKey(getKeyfieldName())){
			throw new ServiceException("10005",I18nUtil.getMessage("10005",new Object[]{getKeyfieldName()},session.getLocale()), new Object[0]);
		}
		// The lookup is also limited to rows whose entId equals the session's ent_id, so matching
		// a key alone is not enough.
		Criteria criteria = Criteria.where(getKeyfieldName()).is(paramsObject.get(getKeyfieldName())).and("entId").is(session.getEnt_id());
		Query query = new Query(criteria);
		return template.selectOne(query, getBeanClass(), getCollectionName(),getMycatState());
	}
	/**
	 * ExportTemplate 生成tagurl对应的导出url
	 */
	@Override
	public String onBeforeExportData(String params) throws Exception {
		// Expects a JSON object with "tag" and "token"; the tag selects a row of the tagurl table,
		// whose url and tname are copied into the returned JSON.
		JSONObject jsonparam = JSONObject.parseObject(params);
		String tag = jsonparam.getString("tag");
		String token = jsonparam.getString("token");
		Criteria criteria = Criteria.where("tag").is(tag);
		Query query = new Query(criteria);
		Map<String,Object> tagUrlMap = (Map<String,Object>)getTemplate().selectOne(query, Map.class, "tagurl", getMycatState());
		if(tagUrlMap != null && !StringUtils.isEmpty(tagUrlMap.get("url"))) {
			// The token is appended with "&", so a stored url "x?a=1" with token "t" becomes
			// "x?a=1&token=t".
			jsonparam.put("url", tagUrlMap.get("url") +"&token="+token);
			jsonparam.put("tname", tagUrlMap.get("tname"));
		}else {
			// A missing tagurl row or an empty url ends the export with message 50019.
			throw new Exception(I18nUtil.getMessage("50019",new Object[] { "没有配置导出标签对应的url！" }));
		}
		return jsonparam.toJSONString();
	}
}
