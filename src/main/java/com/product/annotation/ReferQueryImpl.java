/*
 * Fills reference fields of a target from another table when a field of the bean class carries
 * ReferQuery annotations. onAction walks the declared fields of beanClass. For a single-object
 * target, onActionField builds one equality query and copies one row's columns into the target.
 * For a list target, onActionFieldByIn queries once for all ArrayList elements, and the
 * four-argument onValueSet matches the rows back to each element. In each annotation, query maps a
 * column to a value, where a string starting with "$" names a property read from the target, and
 * set maps a target key to a result column.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 *关联查询
 */
@SuppressWarnings({ "unchecked", "unused" })
public abstract class ReferQueryImpl<T extends FMybatisTemplate> extends BaseAnnotationService<ReferQuery>{
	
	private static final Logger logger = LoggerFactory.getLogger(ReferQueryImpl.class);
	
	// Called once per lookup, just before the select, so subclasses decide which template and
	// connection each query uses.
	protected abstract T getTemplate();
	
	public ReferQueryImpl(){
		super(ReferQuery.class);
	}
	
	// Runs only when the current operation, or All, is listed in the annotation's flags; an empty
	// flag list never fires. Example: query {"id":"$refId"} and set {"name":"userName"} select
	// userName where id equals the target's refId, then write that value under "name".
	@SuppressWarnings("rawtypes")
	private void onActionField(Object targetObject,Field field,ReferQuery referQuery,OperationFlag operationFlag) throws Exception {

		String  tagTable         = referQuery.table();                //查询表名
		String  tagQuery         = referQuery.query();                //查询方式
		String  tagSet           = referQuery.set();                  //赋值方式
		OperationFlag[] tagFlags = referQuery.operationFlags();       //触发方式
		
		boolean actionFlag = false;
		
		for(OperationFlag flag:tagFlags){
			if(operationFlag.equals(flag) || flag.equals(OperationFlag.All)){
				actionFlag=true;
				break;
			}
		}
		
		if(!actionFlag){//如果不能触发
			return;
		}
		
		// A query spec that parses to no object makes the annotation a no-op.
		JSONObject paramsQuery = JSON.parseObject(tagQuery);//解析查询参数
		if(paramsQuery==null){
			return;
		}
		
		JSONObject paramsSet   = JSON.parseObject(tagSet);  //解析赋值参数
		
		/*查询参数*/
		Query     query   = null;
		Criteria  criteria= null;
		
		Set<String> keySet = paramsQuery.keySet();
		
		//构建查询参数
		for(String key:keySet){
			
			Object value = paramsQuery.get(key);
			
			if(value !=null&&value instanceof String){
				String keyValue = (String)value;
				if(keyValue.startsWith("$")){//如果是列取值
					value = onValueGet(targetObject, keyValue.substring(1));
				}
			}
			
			// Every key is joined with AND as an equality; an empty query object leaves criteria
			// null and skips the database call.
			if(criteria==null){
				criteria = Criteria.where(key).is(value);
			}else{
				criteria = criteria.and(key).is(value);
			}
		}

		if(criteria!=null){
			
			query = new Query(criteria);
			
			//构建返回参数
			Map<String,String> keyMap = new HashMap<String,String>();
			keySet = paramsSet.keySet();
			
			for(String key:keySet){//设置返回字段
				// keyMap is the reverse of set (result column to target key), so each returned
				// column can be routed back; if two target keys name the same column, only one of
				// them receives it.
				keyMap.put(paramsSet.getString(key), key);
				query.fields().include(paramsSet.getString(key));//包含该字段
			}
			
			T template = getTemplate();
			
			try{
				
				Map<String,Object> resultRow = template.selectOne(query, tagTable);
				
				if(resultRow!=null){
					keySet = resultRow.keySet();
					for(String key:keySet){
						onValueSet(targetObject, keyMap.get(key), resultRow.get(key));
					}
				}else{
					printStack(logger,"ReferQueryImpl",String.format("根据查询条件->【%1$s】获取不到结果值",query));
				}
				
			}catch(Exception e){
				printStack(logger,"ReferQueryImpl",e,"请求数据库或写入发生异常");
			}
		}
	}
	
	// For an ArrayList target, issues a single query covering every element instead of one query
	// per element. Any other List type falls through to the same single-row logic as
	// onActionField, reading "$" values from the list object itself.
	@SuppressWarnings("rawtypes")
	private void onActionFieldByIn(Object targetObject,Field field,ReferQuery referQuery,OperationFlag operationFlag) throws Exception {  //List
		String  tagTable         = referQuery.table();                //查询表名
		String  tagQuery         = referQuery.query();                //查询方式
		String  tagSet           = referQuery.set();                  //赋值方式
		OperationFlag[] tagFlags = referQuery.operationFlags();       //触发方式
		
		boolean actionFlag = false;
		
		for(OperationFlag flag:tagFlags){
			if(operationFlag.equals(flag) || flag.equals(OperationFlag.All)){
				actionFlag=true;
				break;
			}
		}
		
		if(!actionFlag){//如果不能触发
			return;
		}
		
		JSONObject paramsQuery = JSON.parseObject(tagQuery);//解析查询参数
		if(paramsQuery==null){
			return;
		}
		
		JSONObject paramsSet   = JSON.parseObject(tagSet);  //解析赋值参数
		
		/*查询参数*/
		Query     query   = null;
		Criteria  criteria= null;
		
		if(targetObject instanceof ArrayList){
			
			List jsonlist = (ArrayList)targetObject ;
			
			Set<String> keySet = paramsQuery.keySet();
			
			//构建查询参数
			for(String key:keySet){
				// Collects the distinct values of the referenced column across all elements. More
				// than one gives an in clause, exactly one an equality, and none adds no condition
				// for this key. A fixed value (no "$") is the one value.
				Set<Object> s = new HashSet<Object>();
				Object value = paramsQuery.get(key);
				
				if(value !=null&&value instanceof String&&((String)value).startsWith("$")){//如果是列取值
					String keyValue = (String)value;
					// Example: three elements with refId 1, 2, 2 give the set {1, 2}, so the
					// condition becomes id in [1, 2].
					for(int i = 0; i<jsonlist.size();i++){
						value = onValueGet(jsonlist.get(i), keyValue.substring(1));	
						s.add(value);
					}						
				}else{
					s.add(value);
				}			
				if(criteria==null){
					if(s.size() > 1){
						criteria = Criteria.where(key).in(s);
					}else{
						for(Object o: s){
							criteria = Criteria.where(key).is(o);
						}
					}
				}else{
					if(s.size() > 1){
						criteria = criteria.and(key).in(s);
					}else{
						for(Object o: s){
							criteria = criteria.and(key).is(o);
						}
					}
				}
			}
			// An empty list with only "$" keys collects no values, leaves criteria null and runs
			// no query.
			if(criteria!=null){
				query = new Query(criteria);
				
				//构建返回参数
				Map<String,String> keyMap = new HashMap<String,String>();
				keySet = paramsSet.keySet();

				for(String key:keySet){//设置返回字段
					keyMap.put(paramsSet.getString(key), key);
					query.fields().include(paramsSet.getString(key));//包含该字段	
				}
				
				// The query columns are also fetched so that onValueSet can compare each row with
				// each element and find which rows belong to it.
				keySet = paramsQuery.keySet();
				for(String key:keySet){
					query.fields().include(key);
				}
				
				T template = getTemplate();
				
				try{
					
					List<Map<String,Object>> resultRows = template.select(query, tagTable);
					
					if(resultRows!=null){
						// The rows are distributed back to the elements by comparing the query
						// columns, not by position.
						onValueSet(targetObject, resultRows, paramsQuery, paramsSet);	
					}else{
						printStack(logger,"ReferQueryImpl",String.format("根据查询条件->【%1$s】获取不到结果值",query));
					}
								
				}catch(Exception e){
					printStack(logger,"ReferQueryImpl",e,"请求数据库或写入发生异常");
				}
						
			}
		
		}else{	
			Set<String> keySet = paramsQuery.keySet();			
			//构建查询参数
			for(String key:keySet){				
				Object value = paramsQuery.get(key);
				
				if(value !=null&&value instanceof String){
					String keyValue = (String)value;
					if(keyValue.startsWith("$")){//如果是列取值
						value = onValueGet(targetObject, keyValue.substring(1));
					}
				}
				
				if(criteria==null){
					criteria = Criteria.where(key).is(value);
				}else{
					criteria = criteria.and(key).is(value);
				}
			}

			if(criteria!=null){
				
				query = new Query(criteria);
				
				//构建返回参数
				Map<String,String> keyMap = new HashMap<String,String>();
				keySet = paramsSet.keySet();
				
				for(String key:keySet){//设置返回字段
					keyMap.put(paramsSet.getString(key), key);
					query.fields().include(paramsSet.getString(key));//包含该字段
				}
				
				T template = getTemplate();
				
				try{
					
					Map<String,Object> resultRow = template.selectOne(query, tagTable);
					
					if(resultRow!=null){
						keySet = resultRow.keySet();
						for(String key:keySet){
							onValueSet(targetObject, keyMap.get(key), resultRow.get(key));
						}
					}else{
						printStack(logger,"ReferQueryImpl",String.format("根据查询条件->【%1$s】获取不到结果值",query));
					}
								
				}catch(Exception e){
					printStack(logger,"ReferQueryImpl",e,"请求数据库或写入发生异常");
				}	
			}	
		}
	}
	
	// Only fields declared directly on beanClass are scanned. Repeated annotations always go
	// through onActionField, even for a list target. A single annotation is dispatched by target
	// type, and a target that is neither a Map nor a List is ignored.
	@SuppressWarnings("rawtypes")
	@Override
	public void onAction(ServiceSession servSession,Object targetObject, OperationFlag operationFlag,Class<?> beanClass) throws Exception{
		
		// A null target is logged and skipped rather than raising an error.
		if(targetObject==null){
			printStack(logger,"ReferQueryImpl","请求写入对象禁止为空");
			return;
		}
		
		Field[] fields = beanClass.getDeclaredFields();
		
		for(Field field:fields){
			
			if(field.isAnnotationPresent(ReferQueryRepeatedValues.class)){
				
				ReferQueryRepeatedValues referQueryRepeate = field.getAnnotation(ReferQueryRepeatedValues.class);
				ReferQuery[] referQuerys = referQueryRepeate.value();
				
				for(ReferQuery referQuery:referQuerys){
					onActionField(targetObject,field,referQuery,operationFlag);
				}
			
			}else if(field.isAnnotationPresent(getAnnotationClass())){
			
				ReferQuery referQuery = field.getAnnotation(getAnnotationClass());
			
				if(targetObject instanceof Map){//如果是map
					onActionField(targetObject,field,referQuery,operationFlag);	
				}else if(targetObject instanceof JSONObject){//如果是json
					onActionField(targetObject,field,referQuery,operationFlag);	
				}else if(targetObject instanceof List){
					onActionFieldByIn(targetObject,field,referQuery,operationFlag);
				}
			}
		}
	}
	
	// Only ArrayList targets are handled. For each set key and each element, every result row is
	// scanned. A row matches when all query columns equal the element's values. The last matching
	// row supplies the value, and no match gives null. Cost grows as set keys × elements × rows ×
	// query keys.
	@SuppressWarnings({ "rawtypes"})
	public void onValueSet(Object targetObject,List<Map<String,Object>> resultRows, JSONObject paramsQuery,JSONObject paramsSet){	
		if(targetObject instanceof ArrayList){
			List<Map<String,Object>> jsonlist = (ArrayList<Map<String,Object>>)targetObject ;
		
			Set<String> querySet  = paramsQuery.keySet();
			Set<String> set = paramsSet.keySet();
			for(String key :set){
				for(int i=0; i < jsonlist.size() ; i++){
				JSONObject source  = new JSONObject(jsonlist.get(i));
				Object matchedValue = null;
				// num gains one for each column that matches and loses one for each that does not,
				// so it reaches paramsQuery.size() only when every column matches. Example: query
				// {"id":"$refId","type":"A"} and an element with refId 2 match the row {id:2,
				// type:"A"}, giving num = 2.
				int num=0;//键值次数统计	
				for(Map<String,Object> map:resultRows){
					num=0;//重置该值
					for(String queryKey:querySet) {//查询条件
						Object paramsvalue = paramsQuery.get(queryKey);
						if(paramsvalue !=null && paramsvalue instanceof String){
							String keyValue = (String)paramsvalue;
							if(keyValue.startsWith("$")){//如果是列取值
								// Here the element is read with JSONObject.get, not with
								// onValueGet as when the query was built.
								paramsvalue = source.get(keyValue.substring(1));
							}
						}
						// Values are compared as text, so 5 and 5L count as equal, and so do two
						// nulls. A fixed value is compared as it stands.
						if(String.valueOf(paramsvalue).equals(String.valueOf(map.get(queryKey)))){	
							num++;
						}else{
							num--;
						}							
					}
					if(num == paramsQuery.size()){
						// There is no break, so a later matching row overwrites an earlier match.
						matchedValue = map.get(paramsSet.get(key));
					}	
		        }	
				// Writes the matched value, or null when no row matched, under the set key of the
				// JSONObject wrapping the current element.
				source.put(key, matchedValue);
			}
		  }
		}
	}	
}
