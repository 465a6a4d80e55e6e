/*
 * Plain enum; declaration order fixes each constant's ordinal, All first.
 */
package com.product.service;

/**
 * 组件服务的操作类型，All 表示任意操作
 */
public enum OperationFlag {
	All, Query, Insert, Update, Delete
}
