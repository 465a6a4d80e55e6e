package com.product.annotation;

import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 唯一性检测
 */
@SuppressWarnings("unchecked")
public abstract class UniqueKeyImpl<T extends FMybatisTemplate> extends BaseAnnotationService<UniqueKey>{
	
	protected abstract T getTemplate();
	
	public UniqueKeyImpl(){
		super(UniqueKey.class);
	}
	
	/**
	 * Throws when another record in the table has the same non-empty values in keys, which rejects
	 * the save.
	 */
	private void onAction(Object targetObject,UniqueKey uniqueKey,OperationFlag operationFlag) throws Exception {

		String  tagTable         = uniqueKey.table();                //判断表名
		String[] tagKeys         = uniqueKey.keys();                 //判断列名
		String tagMessage        = uniqueKey.message();
		String primaryKey        = uniqueKey.primaryKey();
		OperationFlag[] tagFlags = uniqueKey.operationFlags();       //触发方式
		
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
		
		Criteria  criteria= null;
		
		// Excluding the target's own primary key lets an update keep its unchanged values. With no
		// key value, as on insert, every record is checked.
		if(!StringUtils.isEmpty(primaryKey)){
			Object value = onValueGet(targetObject,primaryKey);
			if(!StringUtils.isEmpty(value)){
				criteria = Criteria.where(primaryKey).ne(value);//排除当前主键对应的记录
			}
		}
		
		for(String key:tagKeys){//遍历列参数
			
			Object value = onValueGet(targetObject,key);
			
			// Null or empty values add no condition. If none remain and there is no primary key
			// value, nothing is checked.
			if(!StringUtils.isEmpty(value)){
				if(criteria==null){
					criteria = Criteria.where(key).is(value);	
				}else{
					criteria = criteria.and(key).is(value);
				}				
			}
		}

		if(criteria!=null){
			
			//构建Mongodb查询语句
			Query query=new Query(criteria);
			query.limit(1);
			
			T template = getTemplate();
						
			Map<String,Object> resultRow = null;
			
			try{
				// A read failure is rethrown, so the save stops, unlike reference lookups.
				resultRow = template.selectOne(query,tagTable);
				
			}catch(Exception e){
				printStack(logger,"UniqueKeyImpl",e,"请求数据库或读取发生异常");
				throw new Exception("请求数据库或读取发生异常:"+e.getMessage());
			}
			
			if(resultRow!=null){//如果存在重复记录
				
				if(StringUtils.isEmpty(tagMessage)){
					throw new Exception("数据违反唯一性数据错误");
				}
				
				// "{...}" placeholders are filled from the target by onMessageParse. The test
				// needs a "}" past index 0 but does not check that it follows the "{".
				if(tagMessage.indexOf("{")>=0&&tagMessage.indexOf("}")>0){//占位符变量处理
					StringBuffer buffer = new StringBuffer();
					onMessageParse(buffer,tagMessage,targetObject);
					printStack(logger,"UniqueKeyImpl",buffer.toString());
					throw new Exception(buffer.toString());
				}else{
					throw new Exception(tagMessage);
				}
			}
		}
	}

	@Override
	public void onAction(ServiceSession servSession,Object targetObject, OperationFlag operationFlag,Class<?> beanClass) throws Exception{
		
		if(targetObject==null){
			printStack(logger,"UniqueKeyImpl","请求写入对象禁止为空");
			return;
		}
		
		// Several UniqueKey annotations arrive in the container and each is checked in turn. A
		// lone one is read directly.
		if(beanClass.isAnnotationPresent(UniqueKeyRepeatedValues.class)){//如果存在
			UniqueKeyRepeatedValues uniqueKeyRepeate = beanClass.getAnnotation(UniqueKeyRepeatedValues.class);
			UniqueKey[] uniqueKeys = uniqueKeyRepeate.value();
			for(UniqueKey uniqueKey:uniqueKeys){
				onAction(targetObject,uniqueKey,operationFlag);
			}
		}else if(beanClass.isAnnotationPresent(getAnnotationClass())){
			UniqueKey uniqueKey = beanClass.getAnnotation(getAnnotationClass());
			onAction(targetObject,uniqueKey,operationFlag);
		}
	}
}
