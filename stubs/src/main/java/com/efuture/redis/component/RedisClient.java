// Stands in for a library that is not served (com.efuture redis client); only what the program calls.
package com.efuture.redis.component;

import com.alibaba.fastjson.JSON;
import com.efuture.redis.constant.RedisConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * A row store on Redis. A row is the hash "collection:id"; the sorted set "collection" holds every id
 * (scored by the time of its first write, which is the nosort order); every index field keeps the set
 * "collection:field:value" of the ids having that value. Values are kept as text.
 */
public class RedisClient {

    /**
     * KEYS[1] the id set of the collection, ARGV[1] the row key prefix, ARGV[2] the conditions as JSON
     * [[field, operator, value], ...]: every condition must hold. Numbers compare as numbers, other
     * text as text; "in" takes a list, "like" a Lua pattern.
     */
    private static final String LUA_QUERY = String.join("\n",
            "local conds = cjson.decode(ARGV[2])",
            "local out = {}",
            "local function cmp(a, b)",
            "  local x, y = tonumber(a), tonumber(b)",
            "  if x and y then a, b = x, y end",
            "  if a < b then return -1 elseif a > b then return 1 else return 0 end",
            "end",
            "for _, id in ipairs(redis.call('ZRANGE', KEYS[1], 0, -1)) do",
            "  local key = ARGV[1] .. id",
            "  local ok = redis.call('EXISTS', key) == 1",
            "  for _, c in ipairs(conds) do",
            "    if not ok then break end",
            "    local v, op, arg = redis.call('HGET', key, c[1]), c[2], c[3]",
            "    if not v then ok = false",
            "    elseif op == 'in' then",
            "      ok = false",
            "      for _, a in ipairs(arg) do if cmp(v, a) == 0 then ok = true break end end",
            "    elseif op == 'like' then ok = string.find(v, arg) ~= nil",
            "    else",
            "      local r = cmp(v, arg)",
            "      ok = (op == '=' and r == 0) or (op == '!=' and r ~= 0) or (op == '>' and r > 0)",
            "        or (op == '>=' and r >= 0) or (op == '<' and r < 0) or (op == '<=' and r <= 0)",
            "    end",
            "  end",
            "  if ok then out[#out + 1] = id end",
            "end",
            "return out");

    private final StringRedisTemplate template;
    private final HashOperations<String, String, String> hash;

    public RedisClient(StringRedisTemplate template) {
        this.template = template;
        this.hash = template.opsForHash();
    }

    /**
     * Number of live rows under redisQuery and every one of otherKeys (all rows when redisQuery is null).
     */
    public long onCount(String collectionName, String redisQuery, List<String> otherKeys) {
        return ids(collectionName, redisQuery, otherKeys).size();
    }

    public Map<String, String> onQueryById(String collectionName, String id) {
        return hash.entries(rowKey(collectionName, id));
    }

    public List<Map<String, String>> onQueryPage(String collectionName, int limit, int skip, RedisConstant.Sort sort) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String id : page(ids(collectionName, null, null), skip, limit)) {
            rows.add(onQueryById(collectionName, id));
        }
        return rows;
    }

    /**
     * A page of the ids found under redisQuery and every one of otherKeys.
     */
    public List<String> onQueryPageByCondition(RedisConstant.Sort sort, String collectionName, int skip, int limit,
                                               String redisQuery, List<String> otherKeys) {
        return page(ids(collectionName, redisQuery, otherKeys), skip, limit);
    }

    /**
     * The rows of the ids still stored, in the order of ids.
     */
    public List<Object> onQueryByIdList(String collectionName, List<String> ids) {
        List<Object> rows = new ArrayList<>();
        for (String id : ids) {
            Map<String, String> row = onQueryById(collectionName, id);
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The ids of the rows meeting every condition (fields, operators and args run in parallel):
     * "=", "!=", ">", ">=", "<", "<=", "in" (a list) and "like" (SQL % and _).
     */
    public List<String> queryByLua(String collectionName, List<String> fieldList, List<String> operatorList, List<Object> argslist) {
        List<List<Object>> conds = new ArrayList<>();
        for (int i = 0; i < fieldList.size(); i++) {
            String operator = operatorList.get(i);
            Object arg = argslist.get(i);
            if ("in".equals(operator)) {
                List<String> values = new ArrayList<>();
                for (Object value : (Collection<?>) arg) {
                    values.add(toText(value));
                }
                arg = values;
            } else if ("like".equals(operator)) {
                arg = likePattern(toText(arg));
            } else {
                arg = toText(arg);
            }
            List<Object> cond = new ArrayList<>();
            cond.add(fieldList.get(i));
            cond.add(operator);
            cond.add(arg);
            conds.add(cond);
        }
        return template.execute(new DefaultRedisScript<>(LUA_QUERY, List.class),
                Collections.singletonList(collectionName), collectionName + ":", JSON.toJSONString(conds));
    }

    /**
     * An existing row takes the updateRow values; a new row is written from insertRow and updateRow.
     */
    public void onRowUpsert(String collectionName, Map<String, Object> updateRow, Map<String, Object> insertRow,
                            String primaryKey, List<String> indexFields, int keepSeconds) {
        if (Boolean.TRUE.equals(template.hasKey(rowKey(collectionName, primaryKey)))) {
            write(collectionName, primaryKey, updateRow, false, indexFields, keepSeconds);
        } else {
            Map<String, Object> row = new LinkedHashMap<>(insertRow);
            row.putAll(updateRow);
            write(collectionName, primaryKey, row, true, indexFields, keepSeconds);
        }
    }

    /**
     * Writes the row, replacing any row stored under the same key.
     */
    public void onRowInsert(String collectionName, Map<String, Object> row, String primaryKey, List<String> indexFields,
                            int keepSeconds) {
        write(collectionName, primaryKey, row, true, indexFields, keepSeconds);
    }

    public void onRowDelete(String collectionName, String primaryKey, List<String> indexFields) {
        String key = rowKey(collectionName, primaryKey);
        Map<String, String> old = hash.entries(key);
        if (indexFields != null) {
            for (String field : indexFields) {
                if (old.get(field) != null) {
                    template.opsForSet().remove(indexKey(collectionName, field, old.get(field)), primaryKey);
                }
            }
        }
        template.delete(key);
        template.opsForZSet().remove(collectionName, primaryKey);
    }

    private void write(String collectionName, String id, Map<String, Object> values, boolean replace,
                       List<String> indexFields, int keepSeconds) {
        String key = rowKey(collectionName, id);
        Map<String, String> old = hash.entries(key);
        Map<String, String> row = new LinkedHashMap<>();
        if (!replace) {
            row.putAll(old);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                row.put(entry.getKey(), toText(entry.getValue()));
            }
        }
        if (indexFields != null) {
            for (String field : indexFields) {
                String before = old.get(field);
                String after = row.get(field);
                if (before != null && !before.equals(after)) {
                    template.opsForSet().remove(indexKey(collectionName, field, before), id);
                }
                if (after != null) {
                    template.opsForSet().add(indexKey(collectionName, field, after), id);
                }
            }
        }
        if (replace) {
            template.delete(key);
        }
        hash.putAll(key, row);
        template.opsForZSet().addIfAbsent(collectionName, id, System.currentTimeMillis());
        if (keepSeconds > 0) {
            template.expire(key, keepSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * The ids, in nosort order, of the rows still stored (expired rows leave their ids behind in the
     * sets) that are in redisQuery and every one of otherKeys; all of them when redisQuery is null.
     */
    private List<String> ids(String collectionName, String redisQuery, List<String> otherKeys) {
        Set<String> found = null;
        if (redisQuery != null) {
            found = otherKeys == null || otherKeys.isEmpty() ? template.opsForSet().members(redisQuery)
                    : template.opsForSet().intersect(redisQuery, otherKeys);
        }
        List<String> ids = new ArrayList<>();
        Set<String> all = template.opsForZSet().range(collectionName, 0, -1);
        for (String id : all == null ? new HashSet<String>() : all) {
            if ((found == null || found.contains(id)) && Boolean.TRUE.equals(template.hasKey(rowKey(collectionName, id)))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static List<String> page(List<String> ids, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), ids.size());
        int to = limit > 0 ? Math.min(ids.size(), from + limit) : ids.size();
        return new ArrayList<>(ids.subList(from, to));
    }

    private static String rowKey(String collectionName, String id) {
        return collectionName + ":" + id;
    }

    private static String indexKey(String collectionName, String field, String value) {
        return String.format("%1$s:%2$s:%3$s", collectionName, field, value);
    }

    private static String toText(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSON.toJSONString(value);
    }

    /**
     * SQL like (% any text, _ one character) as an anchored Lua pattern.
     */
    private static String likePattern(String like) {
        StringBuilder pattern = new StringBuilder("^");
        for (char ch : like.toCharArray()) {
            if (ch == '%') {
                pattern.append(".*");
            } else if (ch == '_') {
                pattern.append('.');
            } else {
                if ("^$()%.[]*+-?".indexOf(ch) >= 0) {
                    pattern.append('%');
                }
                pattern.append(ch);
            }
        }
        return pattern.append('$').toString();
    }
}
