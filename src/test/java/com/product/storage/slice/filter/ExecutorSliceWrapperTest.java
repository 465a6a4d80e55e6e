/*
 * Checks that, with the "test" profile active, the StorageOperation template limits the SQL of a
 * shop that has a split code to the rows carrying that code. setUp creates three tables with the
 * same columns and seeds Redis: shop sqlS1 maps to split code sqlP1, and sql_slice_t and
 * sql_slice_u name split_code as their slice column, while sql_slice_plain has no entry and stays
 * unfiltered. It then reloads the routing maps through the controller. Each test binds a session
 * with shop() and checks the table contents through JdbcTemplate, which reads every row. selectSql
 * and updateSql register raw SQL as mapped statements so that joins, unions and INSERT forms reach
 * the rewrite.
 */
package com.product.storage.slice.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.example.ExampleApplication;
import com.product.controller.ProductController;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.apache.ibatis.builder.StaticSqlSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The StorageOperation template's SQL for a shop with a split code touches only its slice.
 */
@SpringBootTest(classes = ExampleApplication.class,
        properties = {"spring.profiles.active=test"})
class ExecutorSliceWrapperTest {
    // The template whose statements are rewritten per shop.
    @Autowired
    @Qualifier("StorageOperation")
    FMybatisTemplate template;
    // Seeds tables and reads results without going through the template.
    @Autowired
    @Qualifier("JdbcTemplate")
    JdbcTemplate jdbc;
    @Autowired
    StringRedisTemplate redis;
    @Autowired
    ApplicationContext context;
    // Provides onRefreshSliceReader, which reloads the routing maps from Redis.
    @Autowired
    ProductController controller;

    @BeforeEach
    void setUp() throws Exception {
        new SpringContext().setApplicationContext(context);
        for (String t : new String[]{"sql_slice_t", "sql_slice_u", "sql_slice_plain"}) {
            jdbc.execute("DROP TABLE IF EXISTS " + t);
            jdbc.execute("CREATE TABLE " + t + " (id INT, name VARCHAR(20), split_code VARCHAR(20))");
        }
        // Ids 1 and 3 carry sqlP1 and id 2 carries sqlP2, so the slice of sqlS1 is {1, 3}.
        jdbc.update("INSERT INTO sql_slice_t VALUES (1,'a','sqlP1'),(2,'b','sqlP2'),(3,'c','sqlP1')");
        // In sql_slice_u only id 1 carries sqlP1, which the join and union tests depend on.
        jdbc.update("INSERT INTO sql_slice_u VALUES (1,'u1','sqlP1'),(2,'u2','sqlP2'),(3,'u3','sqlP2')");
        jdbc.update("INSERT INTO sql_slice_plain VALUES (1,'p','sqlP1'),(2,'q','sqlP2')");
        // The sorted set lists the shop ids to load, and each id's hash holds its organizationCode
        // and splitCode.
        redis.opsForZSet().add("posshop:log:update", "sqlS1", 1);
        redis.opsForHash().putAll("posshop:log:sqlS1", Map.of("organizationCode", "sqlS1", "splitCode", "sqlP1"));
        for (String t : new String[]{"sql_slice_t", "sql_slice_u"}) {
            // Only these two tables get a slice column; sql_slice_plain is deliberately left out.
            redis.opsForZSet().add("collection:log:update", t, 1);
            redis.opsForHash().putAll("collection:log:" + t, Map.of("collection", t, "fieldname", "split_code"));
        }
        // the routing maps are loaded at start: the refresh reloads them with this test's entries
        controller.onRefreshSliceReader();
    }

    @AfterEach
    void tearDown() {
        // Removes exactly the keys seeded in setUp; the tables are dropped as well.
        redis.opsForZSet().remove("posshop:log:update", "sqlS1");
        redis.opsForZSet().remove("collection:log:update", "sql_slice_t", "sql_slice_u");
        redis.delete(List.of("posshop:log:sqlS1", "collection:log:sql_slice_t", "collection:log:sql_slice_u"));
        for (String t : new String[]{"sql_slice_t", "sql_slice_u", "sql_slice_plain"}) {
            jdbc.execute("DROP TABLE IF EXISTS " + t);
        }
    }

    private void shop(String shopCode) {
        ServiceSession session = new ServiceSession();
        // Enterprise 0 with the given shop code; a shop with no Redis entry, or a null code,
        // leaves SQL unchanged.
        session.setEnt_id(0);
        session.setShop_code(shopCode);
        template.onSetContext(session);
    }

    // Reads all rows in id order through JdbcTemplate, so it shows the true contents whatever the
    // slice.
    private List<Object> ids(String table) {
        return jdbc.queryForList("SELECT id FROM " + table + " ORDER BY id", Object.class);
    }

    /** a SELECT the template's session runs as given (for a join or a union) */
    private List<Map<String, Object>> selectSql(String id, String sql) {
        Configuration configuration = template.getConfiguration();
        // MyBatis rejects a second statement with the same id, so each id is registered once and
        // reused.
        if (!configuration.hasStatement(id)) {
            configuration.addMappedStatement(new MappedStatement.Builder(configuration, id,
                    new StaticSqlSource(configuration, sql), SqlCommandType.SELECT)
                    .resultMaps(Collections.singletonList(new ResultMap.Builder(configuration, id + "-map",
                            Map.class, Collections.emptyList()).build())).build());
        }
        return template.selectList(id, Collections.singletonMap("servicesession", null));
    }

    /** an UPDATE or INSERT the template's session runs as given */
    private int updateSql(String id, String sql) {
        Configuration configuration = template.getConfiguration();
        if (!configuration.hasStatement(id)) {
            configuration.addMappedStatement(new MappedStatement.Builder(configuration, id,
                    new StaticSqlSource(configuration, sql), SqlCommandType.UPDATE).build());
        }
        return template.update(id, Collections.singletonMap("servicesession", null));
    }

    @Test
    void quotedTablesAndInsertsWithoutColumnList() {
        shop("sqlS1");
        // Only ids 1 and 3 are in sqlP1, so the backquoted UPDATE touches 2 rows and row 2 keeps
        // name "b".
        assertThat(updateSql("sqlSlice.quoted", "UPDATE `sql_slice_t` SET name = 'z'")).isEqualTo(2);
        assertThat(jdbc.queryForObject("SELECT name FROM sql_slice_t WHERE id = 2", String.class)).isEqualTo("b");
        // An INSERT with no column list is still accepted and inserts 1 row.
        assertThat(updateSql("sqlSlice.noColumns", "INSERT INTO sql_slice_t VALUES (6, 'f', 'sqlP1')")).isEqualTo(1);
        // The SELECT from sql_slice_plain is unfiltered, so both of its ids (1, 2) become 11 and
        // 12.
        assertThat(updateSql("sqlSlice.fromSelect", "INSERT INTO sql_slice_t (id, name) SELECT id + 10, name FROM sql_slice_plain"))
                .isEqualTo(2);
        // Id 6 from the VALUES insert and ids 11, 12 from the INSERT … SELECT join the original
        // rows 1, 2 and 3.
        assertThat(ids("sql_slice_t")).containsExactly(1, 2, 3, 6, 11, 12);
    }

    @Test
    void shopWithSplitCodeReadsAndWritesOnlyItsSlice() {
        shop("sqlS1");
        // Only the sqlP1 rows of sql_slice_t come back.
        assertThat(template.select(new Query(), "sql_slice_t")).extracting(r -> r.get("id")).containsExactly(1, 3);
        // sql_slice_plain has no slice column, so both of its rows are counted.
        assertThat(template.count(new Query(), "sql_slice_plain")).isEqualTo(2);
        // The left side keeps ids 1 and 3; the right side keeps only u id 1, so id 3 pairs with a
        // null name.
        assertThat(selectSql("sqlSlice.join", "SELECT t.id, u.name FROM sql_slice_t t LEFT JOIN sql_slice_u u"
                + " ON t.id = u.id ORDER BY t.id"))
                .extracting(r -> r.get("id") + ":" + r.get("name")).containsExactly("1:u1", "3:null");
        // Worked values: the t branch gives 1 and 3, the u branch keeps only id 1 → 11, and the
        // unfiltered plain branch gives 21 and 22.
        assertThat(selectSql("sqlSlice.union", "SELECT id FROM sql_slice_t UNION SELECT id + 10 FROM sql_slice_u"
                + " UNION SELECT id + 20 FROM sql_slice_plain"))
                .extracting(r -> ((Number) r.get("id")).intValue()).containsExactlyInAnyOrder(1, 3, 11, 21, 22);

        // update and delete reach only the slice; an insert is stamped with it, whatever it carried
        assertThat(template.update(new Query(), new Update().set("name", "x"), "sql_slice_t", 0)).isEqualTo(2);
        // Row 2 lies outside the slice, so the update does not reach it.
        assertThat(jdbc.queryForObject("SELECT name FROM sql_slice_t WHERE id = 2", String.class)).isEqualTo("b");
        template.insert(new JSONObject(Map.of("id", 4, "name", "d")), "sql_slice_t");
        // This row carries sqlP2, yet the check below finds sqlP1 stored for both new rows.
        template.insert(new JSONObject(Map.of("id", 5, "name", "e", "split_code", "sqlP2")), "sql_slice_t");
        assertThat(jdbc.queryForList("SELECT split_code FROM sql_slice_t WHERE id > 3", String.class))
                .containsExactly("sqlP1", "sqlP1");
        // Ids above 1 in the slice are 3, 4 and 5; row 2 (sqlP2) is not deleted.
        assertThat(template.delete(new Query(Criteria.where("id").gt(1)), "sql_slice_t", 0)).isEqualTo(3);
        assertThat(ids("sql_slice_t")).containsExactly(1, 2);
        // An unfiltered table loses all of its rows on a bare delete.
        template.delete(new Query(), "sql_slice_plain", 0);
        assertThat(ids("sql_slice_plain")).isEmpty();
    }

    @Test
    void refreshedSplitCodeReachesTheRewrite() {
        shop("sqlS1");
        assertThat(template.select(new Query(), "sql_slice_t")).extracting(r -> r.get("id")).containsExactly(1, 3);
        // Redis alone is changed here; the in-memory map keeps sqlP1 until the refresh on the next
        // line.
        redis.opsForHash().put("posshop:log:sqlS1", "splitCode", "sqlP2");
        controller.onRefreshSliceReader();
        // After the refresh the shop reads the sqlP2 slice, which holds only row 2.
        assertThat(template.select(new Query(), "sql_slice_t")).extracting(r -> r.get("id")).containsExactly(2);
    }

    @Test
    void shopWithoutCodeRunsUnchanged() {
        // sqlS9 has no split code, so all 3 rows are counted.
        shop("sqlS9");
        assertThat(template.count(new Query(), "sql_slice_t")).isEqualTo(3);
        shop(null);
        // With no shop code the delete reaches row 2, which lies outside sqlS1's slice.
        template.delete(new Query(Criteria.where("id").is(2)), "sql_slice_t", 0);
        assertThat(ids("sql_slice_t")).containsExactly(1, 3);
    }
}
