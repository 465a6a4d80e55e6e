/*
 * Runtime, repeatable type annotation that declares one uniqueness rule: which table to search,
 * which bean fields together must be unique, for which operations, and what error text to raise.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Repeatable(UniqueKeyRepeatedValues.class)
public @interface UniqueKey {
	String table();
	String[] keys();
	/**
	 * With the default empty array the rule never runs, because the checker only acts on a listed
	 * flag or OperationFlag.All.
	 */
	OperationFlag[] operationFlags() default {};
	//报错信息 如果需要国际化{} 替换值请使用则 {fieldname}
	String message();
	String messageCode() default "";
	//校验其他，非当前自己即通过的主键
	String primaryKey() default "";
}
