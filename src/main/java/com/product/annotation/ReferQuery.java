package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills fields of the written or queried row from another table (see ReferQueryImpl).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Repeatable(ReferQueryRepeatedValues.class)
public @interface ReferQuery {
	//查询表名
	String table();
	//查询方式 {"column":"$field"}
	String query();
	//赋值方式 {"field":"column"}
	String set();
	/**
	 * Left empty, the lookup never runs; list the operations it applies to, or All.
	 */
	OperationFlag[] operationFlags() default {};
}
