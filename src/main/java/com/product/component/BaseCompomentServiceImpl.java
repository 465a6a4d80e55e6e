package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.query.StorageQuery;
import com.product.service.OperationFlag;
import com.product.storage.strategy.MySqlSessionTemplate;
import com.shiji.core.util.I18nUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Component service of one collection over a storage channel T, with rows of bean type X.
 * The public onQuery/onInsert/onUpdate/onDelete take request parameters, run the annotation
 * plugins on the rows with the operation's flag and hand the storage work to the protected hooks
 * that the channel's subclass implements.
 */
public abstract class BaseCompomentServiceImpl<T, X> extends BaseServiceImpl<X> {
	private static final Logger logger = LoggerFactory.getLogger(BaseCompomentServiceImpl.class);

	private final String collectionName;
	private final String keyfieldName;
	/**
	 * Handed out live (getPlugins), so holders taken before addPlugins see the plugins too.
	 */
	private final List<BaseAnnotationService<?>> plugins = new ArrayList<BaseAnnotationService<?>>();

	/**
	 * Runs before the subclass's fields are set, so it only keeps the names.
	 */
	public BaseCompomentServiceImpl(String collectionName, String keyfieldName) {
		this.collectionName = collectionName;
		this.keyfieldName = keyfieldName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getKeyfieldName() {
		return keyfieldName;
	}

	/**
	 * Column of the enterprise id.
	 */
	public String getEntname() {
		return "entId";
	}

	/**
	 * When true, queries and written rows take the session's enterprise id.
	 */
	public boolean isUseEntID() {
		return true;
	}

	public void addPlugins(BaseAnnotationService<?> plugin) {
		plugins.add(plugin);
	}

	public List<BaseAnnotationService<?>> getPlugins() {
		return plugins;
	}

	protected abstract T getTemplate();

	protected abstract long onCount(ServiceSession session, T template, Query query, String collectionName);

	protected abstract <E> List<E> onFind(ServiceSession session, T template, Query query, Class<E> entityClass, String collectionName);

	protected abstract void onUpsert(ServiceSession session, T template, Query query, Update update, String collectionName);

	/**
	 * Upsert with the affected-row count; by default onUpsert, counted as one row.
	 */
	protected int onUpsertd(ServiceSession session, T template, Query query, Update update, String collectionName) {
		onUpsert(session, template, query, update, collectionName);
		return 1;
	}

	/**
	 * Update only; a channel without a plain update upserts.
	 */
	protected int onUpdate(ServiceSession session, T template, Query query, Update update, String collectionName) {
		return onUpsertd(session, template, query, update, collectionName);
	}

	protected abstract void onInsert(ServiceSession session, T template, JSONObject dataRow, String collectionName);

	protected int onInsertd(ServiceSession session, T template, JSONObject dataRow, String collectionName) {
		onInsert(session, template, dataRow, collectionName);
		return 1;
	}

	protected abstract void onRemove(ServiceSession session, T template, Query query, String collectionName);

	protected int onRemoved(ServiceSession session, T template, Query query, String collectionName) {
		onRemove(session, template, query, collectionName);
		return 1;
	}

	public X dataQueryFirst(ServiceSession session, Query query) {
		List<X> rows = onFind(session, getTemplate(), query.limit(1), getBeanClass(), getCollectionName());
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Prepares the export parameters (JSON text); by default they pass unchanged.
	 */
	public String onBeforeExportData(String params) throws Exception {
		return params;
	}

	/**
	 * Rows as {collection: [...], total_results: n}; n counts every matching row when a page is asked.
	 */
	public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
		try {
			Query query = StorageQuery.onParseQuery(onConvertRow(session, paramsObject));
			T template = getTemplate();
			Class<?> entityClass = getBeanClass() == null ? JSONObject.class : getBeanClass();
			List<Object> rows = new ArrayList<Object>();
			for (Object row : onFind(session, template, query, entityClass, getCollectionName())) {
				rows.add(JSON.toJSON(row));
			}
			long total = rows.size();
			if (query.getSkip() > 0 || query.getLimit() > 0) {
				total = onCount(session, template, new BasicQuery(query.getQueryObject()), getCollectionName());
			}
			onPlugins(session, rows, OperationFlag.Query);
			return onResponse(rows, total);
		} catch (Exception e) {
			return onFailure(session, e);
		}
	}

	/**
	 * Inserts one row given at the top level, or the array under the collection name. Every row
	 * passes the plugins before any is written.
	 */
	public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
		try {
			List<Object> rows = onWriteRows(session, paramsObject);
			for (Object row : rows) {
				onPlugins(session, row, OperationFlag.Insert);
			}
			int n = 0;
			for (Object row : rows) {
				n += onInsertd(session, getTemplate(), (JSONObject) row, getCollectionName());
			}
			return onResponse(rows, n);
		} catch (Exception e) {
			return onFailure(session, e);
		}
	}

	/**
	 * Updates each row found by its key field (and the enterprise id) with its fields as $set;
	 * onUpsertd decides whether a missing row is inserted.
	 */
	public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
		try {
			List<Object> rows = onWriteRows(session, paramsObject);
			for (Object row : rows) {
				onKeyQuery(session, (JSONObject) row);
				onPlugins(session, row, OperationFlag.Update);
			}
			int n = 0;
			for (Object row : rows) {
				Update update = new Update();
				for (Map.Entry<String, Object> entry : ((JSONObject) row).entrySet()) {
					update.set(entry.getKey(), entry.getValue());
				}
				n += onUpsertd(session, getTemplate(), onKeyQuery(session, (JSONObject) row), update, getCollectionName());
			}
			return onResponse(rows, n);
		} catch (Exception e) {
			return onFailure(session, e);
		}
	}

	/**
	 * Deletes each row by its key field (and the enterprise id).
	 */
	public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
		try {
			List<Object> rows = onWriteRows(session, paramsObject);
			for (Object row : rows) {
				onKeyQuery(session, (JSONObject) row);
				onPlugins(session, row, OperationFlag.Delete);
			}
			int n = 0;
			for (Object row : rows) {
				n += onRemoved(session, getTemplate(), onKeyQuery(session, (JSONObject) row), getCollectionName());
			}
			return onResponse(rows, n);
		} catch (Exception e) {
			return onFailure(session, e);
		}
	}

	/**
	 * A copy with the session's enterprise id (isUseEntID) and plain values converted to the bean's
	 * field types; lists and maps (operators) stay as they are.
	 */
	private JSONObject onConvertRow(ServiceSession session, Map<String, Object> source) {
		JSONObject row = new JSONObject(true);
		if (source != null) {
			for (Map.Entry<String, Object> entry : source.entrySet()) {
				Object value = entry.getValue();
				row.put(entry.getKey(), value instanceof Map || value instanceof Collection ? value : onFieldConvert(entry.getKey(), value));
			}
		}
		if (isUseEntID() && session != null) {
			row.put(getEntname(), session.getEnt_id());
		}
		return row;
	}

	@SuppressWarnings("unchecked")
	private List<Object> onWriteRows(ServiceSession session, JSONObject paramsObject) {
		List<Object> rows = new ArrayList<Object>();
		Object list = paramsObject == null ? null : paramsObject.get(getCollectionName());
		if (list instanceof Collection) {
			for (Object row : (Collection<Object>) list) {
				rows.add(onConvertRow(session, (Map<String, Object>) JSON.toJSON(row)));
			}
		} else {
			rows.add(onConvertRow(session, paramsObject));
		}
		return rows;
	}

	private Query onKeyQuery(ServiceSession session, JSONObject row) throws ServiceException {
		if (!row.containsKey(getKeyfieldName())) {
			String locale = session == null ? null : session.getLocale();
			throw new ServiceException("10005", I18nUtil.getMessage("10005", new Object[] { getKeyfieldName() }, locale), new Object[0]);
		}
		Query query = new Query(Criteria.where(getKeyfieldName()).is(row.get(getKeyfieldName())));
		if (isUseEntID() && session != null) {
			query.addCriteria(Criteria.where(getEntname()).is(session.getEnt_id()));
		}
		return query;
	}

	private void onPlugins(ServiceSession session, Object target, OperationFlag flag) throws Exception {
		if (getBeanClass() == null) {
			return;
		}
		// The plugins query through the same template: it takes this session's context first.
		if (session != null && getTemplate() instanceof MySqlSessionTemplate) {
			((MySqlSessionTemplate) getTemplate()).onSetContext(session);
		}
		for (BaseAnnotationService<?> plugin : plugins) {
			plugin.onAction(session, target, flag, getBeanClass());
		}
	}

	private ServiceResponse onResponse(List<Object> rows, long total) {
		JSONObject data = new JSONObject();
		data.put(getCollectionName(), new JSONArray(rows));
		data.put("total_results", total);
		return ServiceResponse.buildSuccess(data);
	}

	private ServiceResponse onFailure(ServiceSession session, Exception e) {
		logger.error("[" + getCollectionName() + "]" + e.getMessage(), e);
		String code = "10000";
		if (e instanceof ServiceException) {
			code = ((ServiceException) e).getCode();
		} else if (e instanceof ServiceRuntimeException) {
			code = ((ServiceRuntimeException) e).getCode();
		}
		return ServiceResponse.buildFailure(session, code, e.getMessage());
	}
}
