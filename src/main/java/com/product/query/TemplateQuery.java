package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

/**
 * Reads rows of any collection as the given class, from query parameters (see
 * StorageQuery.onParseQuery) or from a built Query.
 */
public interface TemplateQuery {

	<T> T queryFirst(ServiceSession session, JSONObject params, String collectionName, Class<T> clazz);

	<T> T queryFirst(ServiceSession session, Query query, String collectionName, Class<T> clazz);

	<T> List<T> query(ServiceSession session, JSONObject params, String collectionName, Class<T> clazz);

	<T> List<T> query(ServiceSession session, Query query, String collectionName, Class<T> clazz);
}
