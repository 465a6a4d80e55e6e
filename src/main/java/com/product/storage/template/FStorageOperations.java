/*
 * Declares a Mongo-style storage contract built on Spring Data Query and Update objects. It covers
 * reads of one row, many rows or a count, and also inserts, update-or-insert, updates and deletes.
 * Most operations come as overloads that name the target by entity class, by an explicit
 * collection name, or by both.
 */
package com.product.storage.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public interface FStorageOperations {

	public void destroy();

	public <T> T selectOne(Query query, Class<T> entityClass);
	
	public <T> T selectOne(Query query, Class<T> entityClass, String collectionName);
	
	/**
	 * Without an entity class, the row comes back as a field-name-to-value map.
	 */
	public Map<String, Object> selectOne(Query query,String collectionName);

	public <T> List<T> select(Query query, Class<T> entityClass);
	
	public <T> List<T> select(Query query, Class<T> entityClass, String collectionName);
	
	/**
	 * The list form of the map-based read returns one map per matching row.
	 */
	public List<Map<String, Object>> select(Query query,String collectionName);

	public long count(Query query, Class<?> entityClass);
	
	public long count(Query query,String collectionName);

	/**
	 * The single-model insert without a collection name returns nothing, while the overload that
	 * names a collection returns an int.
	 */
	public void insert(Object model);
	
	public int insert(Object model,String collectionName);

	public void insert(Collection<? extends Object> batchToSave, Class<?> entityClass);
	
	public void insert(Collection<? extends Object> batchToSave,String collectionName);

	public void insertAll(Collection<? extends Object> batchToSave);

	public int updateOrInsert(Query query, Update update, Class<?> entityClass);
	
	public int updateOrInsert(Query query, Update update,String collectionName);
	
	public int updateOrInsert(Query query, Update update, Class<?> entityClass,String collectionName);

	public int update(Query query, Update update, Class<?> entityClass);
	
	public int update(Query query, Update update,String collectionName);
	
	public int update(Query query, Update update, Class<?> entityClass,String collectionName);

	/**
	 * Delete can take the model object itself in place of a Query.
	 */
	public int delete(Object object);
	
	public int delete(Object object,String collectionName);
	
	public int delete(Query query, Class<?> entityClass);
	
	public int delete(Query query, Class<?> entityClass,String collectionName);
	
	public int delete(Query query,String collectionName);

}
