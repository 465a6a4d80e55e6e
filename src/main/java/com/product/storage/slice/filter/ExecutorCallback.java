package com.product.storage.slice.filter;

/**
 * 改写查询时对每张表的回调：给出该表需追加的分片条件
 */
public interface ExecutorCallback {
    /**
     * @param tableName  表名称
     * @param tableAlias 表别名(无别名时为 null)
     * @return 追加的条件，空串表示该表不需要分片
     */
    String onTableWhere(String tableName, String tableAlias);
}
