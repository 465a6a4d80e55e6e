package com.product.model;

/**
 * 公共常量
 */
public class BeanConstant {

	/**
	 * 分页
	 */
	public static class QueryPage {
		// 未指定每页条数时的默认值
		public static final int DEFAULT_PAGESIZE = 10;
	}
}
