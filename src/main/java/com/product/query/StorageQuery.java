package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.component.BaseAnnotationService;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * TemplateQuery over FMybatisTemplate. Rows are read as JSON objects, the service's plugins run on
 * them (operation Query, the asked class as bean class), and they are then cast to the asked class.
 * The plugin list is the service's own, so plugins added after with(..) take part too.
 */
public class StorageQuery implements TemplateQuery {

	private final FMybatisTemplate template;
	private final List<BaseAnnotationService<?>> plugins;

	private StorageQuery(FMybatisTemplate template, List<BaseAnnotationService<?>> plugins) {
		this.template = template;
		this.plugins = plugins;
	}

	public static StorageQuery with(FMybatisTemplate template, List<BaseAnnotationService<?>> plugins) {
		return new StorageQuery(template, plugins);
	}

	/**
	 * Query parameters to a Query: page_no (from 1) and page_size, order_field and order_direction
	 * (comma lists; a missing direction repeats the last one, default asc), fields (comma list or
	 * array); every other key is a criterion on its column with the value as it is (a list means IN,
	 * a map holds operators such as {"&gt;":1,"like":"a%"}, null means IS NULL). Without page_size,
	 * the "limit"/"offset" pair that parsePage writes is read as rows skipped / page size.
	 */
	public static Query onParseQuery(JSONObject params) {
		Query query = new Query();
		if (params == null) {
			return query;
		}
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			if (isPageKey(key)) {
				continue;
			}
			query.addCriteria(Criteria.where(key).is(entry.getValue()));
		}
		int pageSize = params.getIntValue("page_size");
		if (pageSize > 0) {
			int pageNo = Math.max(params.getIntValue("page_no"), 1);
			query.skip((long) (pageNo - 1) * pageSize).limit(pageSize);
		} else if (params.getIntValue("offset") > 0) {
			query.skip(Math.max(params.getIntValue("limit"), 0)).limit(params.getIntValue("offset"));
		}
		String[] orderFields = toArray(params.get("order_field"));
		String[] directions = toArray(params.get("order_direction"));
		for (int i = 0; i < orderFields.length; i++) {
			String direction = directions.length == 0 ? "asc" : directions[Math.min(i, directions.length - 1)];
			query.with(Sort.by("desc".equalsIgnoreCase(direction) ? Sort.Direction.DESC : Sort.Direction.ASC, orderFields[i]));
		}
		for (String field : toArray(params.get("fields"))) {
			query.fields().include(field);
		}
		return query;
	}

	private static boolean isPageKey(String key) {
		return "page_no".equalsIgnoreCase(key) || "page_size".equalsIgnoreCase(key) || "order_field".equalsIgnoreCase(key)
				|| "order_direction".equalsIgnoreCase(key) || "fields".equalsIgnoreCase(key)
				|| "limit".equalsIgnoreCase(key) || "offset".equalsIgnoreCase(key);
	}

	private static String[] toArray(Object value) {
		List<String> list = new ArrayList<>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				list.add(String.valueOf(o));
			}
		} else if (value != null) {
			for (String s : value.toString().split(",")) {
				list.add(s);
			}
		}
		List<String> result = new ArrayList<>();
		for (String s : list) {
			if (StringUtils.hasText(s)) {
				result.add(s.trim());
			}
		}
		return result.toArray(new String[0]);
	}

	@Override
	public <T> T queryFirst(ServiceSession session, JSONObject params, String collectionName, Class<T> clazz) {
		return queryFirst(session, onParseQuery(params), collectionName, clazz);
	}

	@Override
	public <T> T queryFirst(ServiceSession session, Query query, String collectionName, Class<T> clazz) {
		template.onSetContext(session);
		JSONObject row = template.selectOne(query, JSONObject.class, collectionName);
		if (row == null) {
			return null;
		}
		onPlugins(session, row, clazz);
		return TypeUtils.castToJavaBean(row, clazz);
	}

	@Override
	public <T> List<T> query(ServiceSession session, JSONObject params, String collectionName, Class<T> clazz) {
		return query(session, onParseQuery(params), collectionName, clazz);
	}

	@Override
	public <T> List<T> query(ServiceSession session, Query query, String collectionName, Class<T> clazz) {
		template.onSetContext(session);
		List<Object> rows = new ArrayList<>(template.select(query, JSONObject.class, collectionName));
		onPlugins(session, rows, clazz);
		List<T> result = new ArrayList<>(rows.size());
		for (Object row : rows) {
			result.add(TypeUtils.castToJavaBean(row, clazz));
		}
		return result;
	}

	private void onPlugins(ServiceSession session, Object rows, Class<?> clazz) {
		for (BaseAnnotationService<?> plugin : plugins) {
			try {
				plugin.onAction(session, rows, OperationFlag.Query, clazz);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new ServiceRuntimeException(e.getMessage());
			}
		}
	}
}
