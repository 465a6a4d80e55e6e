package com.product.storage.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.storage.strategy.MySqlSessionTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Runs Spring Data MongoDB Query/Update objects as SQL on one table, through the statements of
 * mapper/FMybatisTemplate.xml. Table and column names are identifiers (letters, digits,
 * underscore); every value is a bound parameter. The parameter object is a Map that holds the
 * thread's session under "servicesession", which the data-range plugin reads.
 * Criteria: equality, null, a Collection (IN), $ne, $in, $nin, $gt, $gte, $lt, $lte, and a Map of
 * the request operators "=", "!=", ">", ">=", "<", "<=", "like", "in" in any letter case.
 * Update: $set, $unset (set to NULL); $setOnInsert is left to the insert of an upsert.
 * The trailing mycatState routes through MyCat, which a single database does not have: the same
 * SQL runs.
 */
public class FMybatisTemplate extends MySqlSessionTemplate {

    private static final String NAMESPACE = "FMybatisTemplate.";
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final ThreadLocal<ServiceSession> session = new ThreadLocal<>();

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }

    @Override
    public void onSetContext(ServiceSession session) {
        super.onSetContext(session);
        this.session.set(session);
    }

    /**
     * Counts the rows the criteria match; the query's skip and limit (its page) are not applied.
     */
    public long count(Query query, String collectionName) {
        Long n = selectOne(NAMESPACE + "count", onQueryParams(query, collectionName));
        return n == null ? 0 : n;
    }

    public long count(Query query, String collectionName, int mycatState) {
        return count(query, collectionName);
    }

    public List<Map<String, Object>> select(Query query, String collectionName) {
        return select(query, (Class<Map<String, Object>>) (Class<?>) Map.class, collectionName);
    }

    public <T> List<T> select(Query query, Class<T> entityClass, String collectionName) {
        return onSelect(query, entityClass, collectionName, query.getLimit());
    }

    public <T> List<T> select(Query query, Class<T> entityClass, String collectionName, int mycatState) {
        return select(query, entityClass, collectionName);
    }

    public Map<String, Object> selectOne(Query query, String collectionName) {
        return selectOne(query, (Class<Map<String, Object>>) (Class<?>) Map.class, collectionName);
    }

    public Map<String, Object> selectOne(Query query, String collectionName, int mycatState) {
        return selectOne(query, collectionName);
    }

    public <T> T selectOne(Query query, Class<T> entityClass, String collectionName) {
        List<T> rows = onSelect(query, entityClass, collectionName, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> T selectOne(Query query, Class<T> entityClass, String collectionName, int mycatState) {
        return selectOne(query, entityClass, collectionName);
    }

    /**
     * Returns the number of matched rows. An update with nothing to set (only $setOnInsert)
     * changes nothing and answers the number of rows the query matches.
     */
    public int update(Query query, Update update, String collectionName, int mycatState) {
        List<Map<String, Object>> sets = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.getUpdateObject().entrySet()) {
            String operator = entry.getKey();
            if ("$setOnInsert".equals(operator)) {
                continue;
            }
            if (!"$set".equals(operator) && !"$unset".equals(operator)) {
                throw new IllegalArgumentException("unsupported update operator " + operator);
            }
            for (Map.Entry<String, Object> field : ((Map<String, Object>) entry.getValue()).entrySet()) {
                sets.add(column(field.getKey(), "$set".equals(operator) ? field.getValue() : null));
            }
        }
        if (sets.isEmpty()) {
            return (int) count(query, collectionName);
        }
        Map<String, Object> params = onQueryParams(query, collectionName);
        params.put("sets", sets);
        return update(NAMESPACE + "update", params);
    }

    /**
     * Inserts one row: a Map (Document, JSONObject) as it is, any other bean by its non-null JSON fields.
     */
    public int insert(Object row, String collectionName) {
        Map<String, Object> data = row instanceof Map ? (Map<String, Object>) row : (JSONObject) JSON.toJSON(row);
        if (!(row instanceof Map)) {
            data.values().removeIf(Objects::isNull);
        }
        List<Map<String, Object>> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            values.add(column(entry.getKey(), entry.getValue()));
        }
        Map<String, Object> params = onParams(collectionName);
        params.put("row", values);
        return insert(NAMESPACE + "insert", params);
    }

    public int insert(Object row, String collectionName, int mycatState) {
        return insert(row, collectionName);
    }

    public int delete(Query query, String collectionName, int mycatState) {
        return delete(NAMESPACE + "delete", onQueryParams(query, collectionName));
    }

    /**
     * Fields, sort, skip and limit (limit 0 is no limit) of the query; rows come back as maps of
     * column to value and are turned into entityClass with fastjson (Map.class keeps the map).
     */
    private <T> List<T> onSelect(Query query, Class<T> entityClass, String collectionName, int limit) {
        Map<String, Object> params = onQueryParams(query, collectionName);
        List<String> columns = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        for (Map.Entry<String, Object> field : query.getFieldsObject().entrySet()) {
            Object flag = field.getValue();
            boolean include = flag instanceof Boolean ? (Boolean) flag : !(flag instanceof Number) || ((Number) flag).intValue() != 0;
            (include ? columns : excluded).add(identifier(field.getKey()));
        }
        params.put("columns", columns);
        List<Map<String, Object>> orders = new ArrayList<>();
        for (Map.Entry<String, Object> sort : query.getSortObject().entrySet()) {
            Map<String, Object> order = new HashMap<>();
            order.put("column", identifier(sort.getKey()));
            order.put("direction", ((Number) sort.getValue()).intValue() < 0 ? "DESC" : "ASC");
            orders.add(order);
        }
        params.put("orders", orders);
        if (limit > 0 || query.getSkip() > 0) {
            params.put("skip", query.getSkip());
            params.put("limit", limit > 0 ? (long) limit : Long.MAX_VALUE);
        }
        List<Map<String, Object>> rows = selectList(NAMESPACE + "select", params);
        List<T> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            row.keySet().removeAll(excluded);
            result.add(entityClass.isInstance(row) ? (T) row : new JSONObject(row).toJavaObject(entityClass));
        }
        return result;
    }

    private Map<String, Object> onParams(String collectionName) {
        Map<String, Object> params = new HashMap<>();
        params.put("servicesession", session.get());
        params.put("table", identifier(collectionName));
        return params;
    }

    /**
     * The query's criteria as a list of conditions {column, op[, value][, items]}, joined by AND.
     */
    private Map<String, Object> onQueryParams(Query query, String collectionName) {
        Map<String, Object> params = onParams(collectionName);
        List<Map<String, Object>> conditions = new ArrayList<>();
        for (Map.Entry<String, Object> entry : query.getQueryObject().entrySet()) {
            String column = identifier(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> operator : ((Map<?, ?>) value).entrySet()) {
                    onCondition(conditions, column, String.valueOf(operator.getKey()).toLowerCase(), operator.getValue());
                }
            } else {
                onCondition(conditions, column, value instanceof Collection ? "$in" : "$eq", value);
            }
        }
        params.put("conditions", conditions);
        return params;
    }

    private void onCondition(List<Map<String, Object>> conditions, String column, String operator, Object value) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("column", column);
        String op;
        switch (operator) {
            case "$eq":
            case "=":
                op = value == null ? "IS NULL" : "=";
                break;
            case "$ne":
            case "!=":
                op = value == null ? "IS NOT NULL" : "<>";
                break;
            case "$gt":
            case ">":
                op = ">";
                break;
            case "$gte":
            case ">=":
                op = ">=";
                break;
            case "$lt":
            case "<":
                op = "<";
                break;
            case "$lte":
            case "<=":
                op = "<=";
                break;
            case "like":
                op = "LIKE";
                break;
            case "$in":
            case "in":
            case "$nin":
                // a single value is a one-element list; an empty IN matches nothing, an empty NOT IN
                // everything
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                boolean not = "$nin".equals(operator);
                if (values.isEmpty()) {
                    if (not) {
                        return;
                    }
                    condition.put("op", "IN (NULL)");
                } else {
                    condition.put("op", not ? "NOT IN" : "IN");
                    condition.put("items", values);
                }
                conditions.add(condition);
                return;
            default:
                throw new IllegalArgumentException("unsupported condition " + operator + " on " + column);
        }
        condition.put("op", op);
        if (!op.endsWith("NULL")) {
            condition.put("value", value);
        }
        conditions.add(condition);
    }

    private static Map<String, Object> column(String name, Object value) {
        Map<String, Object> column = new HashMap<>();
        column.put("column", identifier(name));
        column.put("value", value);
        return column;
    }

    private static String identifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("not a table or column name: " + name);
        }
        return name;
    }
}
