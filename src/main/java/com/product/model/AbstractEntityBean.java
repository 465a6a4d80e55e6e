/*
 * Base class for entities, with a helper that finds a field by name through the class chain.
 */
package com.product.model;

import java.lang.reflect.Field;

/**
 * 实体基类
 */
public abstract class AbstractEntityBean {

	/**
	 * 取类（含父类）中声明的字段，并设为可访问；不存在时返回 null
	 */
	public static Field fetchDeclaredField(Class<?> clazz, String fieldName) {
		// The walk starts at the class itself, so a subclass field hides a same-named superclass
		// field. Object's fields are never searched.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 继续在父类中查找
			}
		}
		return null;
	}
}
