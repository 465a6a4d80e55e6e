/*
 * Rejects a write when another row in the annotated table already holds the same key values, by
 * throwing with the rule's message. The public onAction collects every UniqueKey on the bean class
 * and runs each rule in turn, so the first rule that finds a clash stops the rest. Each rule reads
 * field values from the target object, builds a Criteria from them (leaving out the object's own
 * row when a primary key is given), and asks the template from getTemplate for a single matching
 * row. Field reading, message parsing and logging come from BaseAnnotationService.
 */
package com.product.annotation;

import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;
import com.shiji.core.util.I18nUtil;

import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public abstract class UniqueKeyImpl<T extends FMybatisTemplate> extends BaseAnnotationService<UniqueKey> {

	protected abstract T getTemplate();

	public UniqueKeyImpl() {
		super(UniqueKey.class);
	}
	//唯一键检测
	private void onAction(ServiceSession session,final Object targetObject,UniqueKey uniqueKey,final OperationFlag operFlag) throws Exception {
		String tagTable = uniqueKey.table();
		String[] tagKeys = uniqueKey.keys();
		String tagMessage = uniqueKey.message();
		String messageCode = uniqueKey.messageCode();
		String primaryKey = uniqueKey.primaryKey();
		OperationFlag[] tagFlags = uniqueKey.operationFlags();
		//当前操作是否属于加入范围
		boolean actionFlag = false;
		// An empty operationFlags array leaves actionFlag false; with flags {All}, or any flag
		// equal to operFlag, the check goes on.
		for (OperationFlag flag : tagFlags) {
			if(operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
				actionFlag = true;
				break;
			}
		}
		if(!actionFlag){
			return;
		}
		Criteria criteria = null;
		// Excluding the object's own primary key value lets an update keep its unchanged keys;
		// without a primary key value every matching row counts as a clash.
		if (!StringUtils.isEmpty(primaryKey)) {  // 初始化自己的主键
			Object value = onValueGet(targetObject, primaryKey);
			if(!StringUtils.isEmpty(value)){
				criteria = Criteria.where(primaryKey).ne(value);
			}
		}
		//字段构建唯一查询条件
		for (String key : tagKeys) {
			Object value = onValueGet(targetObject, key);
			// An empty key value cannot clash with another row, so nothing is queried then.
			if(!StringUtils.isEmpty(value)){
				if (criteria == null) {
					criteria = Criteria.where(key).is(value);
				} else {
					criteria = criteria.and(key).is(value);
				}
			}else{
				// Returning here also drops any conditions already built from earlier keys.
				return;
			}
		}
		// Criteria stays null only when keys is empty and no primary key value was found, and then
		// nothing is queried.
		if(criteria != null) {
			Query query = new Query(criteria);
			query.limit(1);
			T template = getTemplate();
			Map<String,Object> resultRow = null;
			try {
				// A failed read is logged and rethrown as message 900001 carrying the cause's
				// text, so callers see a plain Exception rather than the driver's.
				resultRow = template.selectOne(query, tagTable,1);
			}catch(Exception e) {
				printStack(logger,"UniqueKeyImpl",e,"请求数据库或读取发生异常");
				throw new Exception(I18nUtil.getMessage("900001", new Object[]{e.getMessage()}));
			}
			if(resultRow != null) {
				//自动替换自己
				if(!StringUtils.isEmpty(messageCode)){
					// A messageCode replaces the message text with the translation for the
					// session's locale.
					tagMessage = I18nUtil.getMessage(messageCode,null,session.getLocale());
				}
				if(StringUtils.isEmpty(tagMessage)){
					throw new Exception(I18nUtil.getMessage("90002"));
				}
				// Only text with a "{" and a "}" after its first character goes through
				// onMessageParse, which writes the filled-in message into the buffer using the
				// target object.
				if(tagMessage.indexOf("{") >= 0 && tagMessage.indexOf("}") > 0){
					StringBuffer buffer = new StringBuffer();
					onMessageParse(buffer, tagMessage, targetObject);
					printStack(logger,"UniqueKeyImpl",buffer.toString());
					throw new Exception(buffer.toString());
				}else{
					throw new Exception(tagMessage);
				}
			}
		}
	}

	@Override
	public void onAction(ServiceSession session, Object targetObject,final OperationFlag operFlag,final Class<?> beanClass)
			throws Exception {
		// A null target is only logged, so the write is not blocked by this check.
		if(targetObject == null){
			printStack(logger,"UniqueKeyImpl","请求写入对象禁止为空");
			return;
		}
		// When UniqueKey is repeated Java stores the copies in the UniqueKeyRepeatedValues
		// container, so the container must be checked before the single annotation.
		if(beanClass.isAnnotationPresent(UniqueKeyRepeatedValues.class)){
			UniqueKeyRepeatedValues uniqueKeyRepeate = beanClass.getAnnotation(UniqueKeyRepeatedValues.class);
			UniqueKey[] uniqueKeys = uniqueKeyRepeate.value();
			for (UniqueKey uniqueKey : uniqueKeys) {
				onAction(session, targetObject, uniqueKey, operFlag);
			}
		}else if (beanClass.isAnnotationPresent(getAnnotationClass())) {
			UniqueKey uniqueKey = beanClass.getAnnotation(getAnnotationClass());
			onAction(session, targetObject, uniqueKey, operFlag);
		}
	}

}
