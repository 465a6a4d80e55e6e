package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills fields of a row from a remote service (see ReferServiceImpl).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ReferService {
	//服务地址，可含 ${property} 与 {session}
	String url();
	//请求参数 {"param":"$field"}
	String query();
	//赋值方式 {"field":"dataKey"}
	String set();
	/**
	 * Left empty, the lookup never runs; list the operations it applies to, or All.
	 */
	OperationFlag[] operationFlags() default {};
}
