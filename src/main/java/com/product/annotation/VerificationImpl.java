/*
 * Checks written rows against the bean class's Bean Validation constraints. onAction passes each
 * row, or each element of a list, to onValidate. onValidate turns the row into a bean, collects
 * the violations and throws a ServiceRuntimeException listing them.
 */
package com.product.annotation;

import com.alibaba.fastjson.util.TypeUtils;
import com.product.component.BaseAnnotationService;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;
import javax.validation.Valid;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * 数据验证：写入（Insert/Update）的行按 bean 类的 Bean Validation 约束校验，违反时拒绝写入
 */
public class VerificationImpl extends BaseAnnotationService<Valid> {

	/**
	 * Built lazily once and shared by all instances; the synchronized getter makes sure only one
	 * factory is ever built.
	 */
	private static Validator validator;

	public VerificationImpl() {
		super(Valid.class);
	}

	private static synchronized Validator getValidator() {
		if (validator == null) {
			validator = Validation.buildDefaultValidatorFactory().getValidator();
		}
		return validator;
	}

	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag flag, Class<?> beanClass) throws Exception {
		// Any flag other than Insert or Update, and a null target, pass without checks.
		if (targetObject == null || !(OperationFlag.Insert.equals(flag) || OperationFlag.Update.equals(flag))) {
			return;
		}
		if (targetObject instanceof List) {
			for (Object row : (List<?>) targetObject) {
				onValidate(row, beanClass, flag);
			}
		} else {
			onValidate(targetObject, beanClass, flag);
		}
	}

	/**
	 * Binds the row to the bean class and throws with the violations as "field message", joined by "; ".
	 * An update row carries only the key and the changed columns, so only those properties are checked.
	 */
	private void onValidate(Object row, Class<?> beanClass, OperationFlag flag) {
		// A row that is already of the bean class is validated as it is; any other row is first
		// cast into a new bean.
		Object bean = beanClass.isInstance(row) ? row : TypeUtils.castToJavaBean(row, beanClass);
		Set<ConstraintViolation<Object>> violations;
		if (OperationFlag.Update.equals(flag) && row instanceof Map) {
			violations = new HashSet<ConstraintViolation<Object>>();
			for (Object key : ((Map<?, ?>) row).keySet()) {
				// getConstraintsForProperty returns null for unknown names and for unconstrained
				// properties, so those keys are skipped.
				if (getValidator().getConstraintsForClass(beanClass).getConstraintsForProperty(String.valueOf(key)) != null) {
					violations.addAll(getValidator().validateProperty(bean, String.valueOf(key)));
				}
			}
		} else {
			violations = getValidator().validate(bean);
		}
		if (violations.isEmpty()) {
			return;
		}
		// The TreeSet sorts and removes duplicate messages, so violations on name and code always
		// give "code …; name …".
		Set<String> messages = new TreeSet<String>();
		for (ConstraintViolation<Object> violation : violations) {
			messages.add(violation.getPropertyPath() + " " + violation.getMessage());
		}
		String message = String.join("; ", messages);
		printStack(logger, "VerificationImpl", message);
		throw new ServiceRuntimeException(message);
	}
}
