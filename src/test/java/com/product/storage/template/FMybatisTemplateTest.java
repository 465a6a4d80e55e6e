/*
 * Checks FMybatisTemplate's translation of Spring Data MongoDB Query, Criteria, Update, Sort and
 * field projections into SQL on table tpl_item. setUp creates the table and inserts three rows
 * through three insert forms: a JSONObject, a BSON Document and a plain bean. Row 1 is (O'Brien,
 * qty 5, note n), row 2 is (apple, 2, null) and row 3 is (banana, 9, null). ids() runs a criteria
 * sorted by id and returns the ids, and ops() builds an ordered operator map such as a request
 * would send.
 */
package com.product.storage.template;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = com.example.ExampleApplication.class)
class FMybatisTemplateTest {
    @Autowired @Qualifier("StorageOperation") FMybatisTemplate template;
    @Autowired JdbcTemplate jdbc;
    @Autowired StringRedisTemplate redis;

    /**
     * Public fields are matched to columns by name; note has no field and is left unset on insert.
     */
    public static class Item { public int id; public String name; public Integer qty; }

    @BeforeEach
    void setUp() {
        jdbc.execute("DROP TABLE IF EXISTS tpl_item");
        jdbc.execute("CREATE TABLE tpl_item (id INT PRIMARY KEY, name VARCHAR(40), qty INT, note VARCHAR(40))");
        ServiceSession session = new ServiceSession();
        session.setEnt_id(1L);
        template.onSetContext(session);
        JSONObject row = new JSONObject();
        row.put("id", 1); row.put("name", "O'Brien"); row.put("qty", 5); row.put("note", "n");
        assertThat(template.insert(row, "tpl_item", 0)).isEqualTo(1);
        assertThat(template.insert(new Document("id", 2).append("name", "apple").append("qty", 2), "tpl_item")).isEqualTo(1);
        Item bean = new Item(); bean.id = 3; bean.name = "banana"; bean.qty = 9;
        assertThat(template.insert(bean, "tpl_item")).isEqualTo(1);
    }

    @AfterEach
    void tearDown() {
        jdbc.execute("DROP TABLE IF EXISTS tpl_item");
    }

    private List<Integer> ids(Criteria criteria) {
        Query query = new Query(criteria).with(Sort.by("id"));
        return template.select(query, Item.class, "tpl_item", 0).stream().map(i -> i.id).collect(Collectors.toList());
    }

    private static Map<String, Object> ops(Object... kv) {
        // The true flag keeps insertion order, so the operators are applied in the order they are
        // given.
        JSONObject map = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    @Test
    void criteriaForms() {
        assertThat(ids(Criteria.where("name").is("O'Brien"))).containsExactly(1);
        // Quotes in a value are matched literally, so this text finds no row and changes no SQL.
        assertThat(ids(Criteria.where("name").is("x' OR '1'='1"))).isEmpty();
        // A null value becomes an IS NULL test; rows 2 and 3 have no note.
        assertThat(ids(Criteria.where("note").is(null))).containsExactly(2, 3);
        assertThat(ids(Criteria.where("note").ne(null))).containsExactly(1);
        // A list given to is() matches as IN.
        assertThat(ids(Criteria.where("id").is(Arrays.asList(1, 3)))).containsExactly(1, 3);
        assertThat(ids(Criteria.where("id").ne(2))).containsExactly(1, 3);
        assertThat(ids(Criteria.where("id").in(2, 3))).containsExactly(2, 3);
        // An empty IN matches nothing, while an empty NOT IN below matches every row.
        assertThat(ids(Criteria.where("id").in(Collections.emptyList()))).isEmpty();
        assertThat(ids(Criteria.where("id").nin(2))).containsExactly(1, 3);
        assertThat(ids(Criteria.where("id").nin(Collections.emptyList()))).containsExactly(1, 2, 3);
        // Only qty 5 lies strictly between 2 and 9.
        assertThat(ids(Criteria.where("qty").gt(2).lt(9))).containsExactly(1);
        assertThat(ids(Criteria.where("qty").gte(2).lte(5))).containsExactly(1, 2);
        // operator maps of the request params, any letter case
        assertThat(ids(Criteria.where("name").is(ops("LIKE", "%an%")))).containsExactly(3);
        // Worked: qty >= 2 and < 9 keeps 5 (id 1) and 2 (id 2).
        assertThat(ids(Criteria.where("qty").is(ops(">=", 2, "<", 9)))).containsExactly(1, 2);
        assertThat(ids(Criteria.where("qty").is(ops(">", 2, "<=", 9)))).containsExactly(1, 3);
        // "In" accepts a single value as well as a list.
        assertThat(ids(Criteria.where("id").is(ops("In", 3)))).containsExactly(3);
        assertThat(ids(Criteria.where("id").is(ops("in", Arrays.asList(1, 2))).and("name").is(ops("!=", "apple")))).containsExactly(1);
        // "=" with null is also turned into IS NULL.
        assertThat(ids(Criteria.where("note").is(ops("=", null)))).containsExactly(2, 3);
        assertThat(ids(Criteria.where("note").is(ops("=", "n")))).containsExactly(1);
        // An operator the template does not know raises IllegalArgumentException.
        assertThatThrownBy(() -> ids(Criteria.where("qty").is(ops("between", 1)))).isInstanceOf(IllegalArgumentException.class);
        // A field name that is not a plain column name is rejected before any SQL runs.
        assertThatThrownBy(() -> ids(Criteria.where("id; DROP TABLE tpl_item").is(1))).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void fieldsSortPagingAndCount() {
        // Ordered by qty descending the rows are 3, 1, 2; skipping one and taking one leaves id 1.
        Query query = new Query().with(Sort.by(Sort.Direction.DESC, "qty")).skip(1).limit(1);
        query.fields().include("id").include("name");
        List<Map<String, Object>> rows = template.select(query, "tpl_item");
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0)).containsOnlyKeys("id", "name").containsEntry("id", 1);
        // skip() without limit() still applies: 3 rows minus 2 leaves 1.
        assertThat(template.select(new Query().skip(2), "tpl_item")).hasSize(1);
        Map<String, Object> one = template.selectOne(new Query(Criteria.where("id").is(2)), Map.class, "tpl_item", 0);
        assertThat(one).containsEntry("name", "apple");
        // selectOne answers null when nothing matches.
        assertThat(template.selectOne(new Query(Criteria.where("id").is(9)), "tpl_item")).isNull();
        assertThat(template.count(new Query(Criteria.where("qty").gt(2)), "tpl_item")).isEqualTo(2);
        // count ignores the limit and answers all 3 rows.
        assertThat(template.count(new Query().limit(1), "tpl_item", 0)).isEqualTo(3);
    }

    @Test
    void updateAndDeleteCountRows() {
        Query big = new Query(Criteria.where("qty").gt(2));
        // Rows 1 and 3 have qty above 2; set stores a name containing a quote, and unset writes
        // NULL to note.
        assertThat(template.update(big, new Update().set("name", "it's").unset("note"), "tpl_item", 0)).isEqualTo(2);
        // The quote is doubled in SQL text, which proves the value was stored as given.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tpl_item WHERE name = 'it''s' AND note IS NULL", Integer.class)).isEqualTo(2);
        // No row has id 9, so the update reports 0.
        assertThat(template.update(new Query(Criteria.where("id").is(9)), new Update().set("qty", 1), "tpl_item", 0)).isZero();
        // only $setOnInsert: nothing to change, answers the matched rows (so an upsert inserts no second row)
        assertThat(template.update(big, new Update().setOnInsert("qty", 1), "tpl_item", 0)).isEqualTo(2);
        assertThat(template.delete(big, "tpl_item", 0)).isEqualTo(2);
        // Only row 2 (qty 2) is left.
        assertThat(template.count(new Query(), "tpl_item")).isEqualTo(1);
    }

}
