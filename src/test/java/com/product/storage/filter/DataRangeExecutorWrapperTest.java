/*
 * Checks that SELECTs run through the StorageOperation template gain IN conditions from the
 * session's data range while the "sqldr" profile is active. The first test seeds a table and a
 * Redis policy: a sorted set of table-ref ids, a hash per id naming a table, a type and a column,
 * and per-range sets of shop and category codes. It then checks filtering, a mapper call that is
 * left alone, the bypass under the "test" profile, and the failure on an unreadable policy entry.
 * The second test calls onMySQLAnalyzeRequest directly with a policy map shaped table → column →
 * values.
 */
package com.product.storage.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.druid.sql.parser.ParserException;
import com.example.ExampleApplication;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SELECTs gain the session's data-range IN conditions, outside the local/test/android profiles.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {"spring.profiles.active=sqldr"})
class DataRangeExecutorWrapperTest {
    // Registered at runtime on the template's MyBatis configuration and called with shop s2, which
    // the session's range would exclude.
    public interface ByShop {
        @Select("SELECT id FROM sql_dr_t WHERE shop_id = #{shop}")
        List<Integer> ids(@Param("shop") String shop);
    }

    // The template under test; onSetContext binds the session whose data range drives the rewrite.
    @Autowired
    @Qualifier("StorageOperation")
    FMybatisTemplate template;
    // Creates, fills and drops the table directly, outside the template.
    @Autowired
    @Qualifier("JdbcTemplate")
    JdbcTemplate jdbc;
    // Holds the policy that the rewrite reads for the session's data range.
    @Autowired
    StringRedisTemplate redis;
    @Autowired
    ApplicationContext context;

    @Test
    void selectGainsSessionDataRangeOutsideTestProfile() {
        // Registers this test's context with SpringContext before the template is used.
        new SpringContext().setApplicationContext(context);
        jdbc.execute("DROP TABLE IF EXISTS sql_dr_t");
        jdbc.execute("CREATE TABLE sql_dr_t (id INT, shop_id VARCHAR(20), cat_id VARCHAR(20))");
        // Rows are (1,s1,c1), (2,s2,c1) and (3,s1,c2), so each of the two conditions removes a
        // different row.
        jdbc.update("INSERT INTO sql_dr_t VALUES (1,'s1','c1'),(2,'s2','c1'),(3,'s1','c2')");
        redis.opsForHash().putAll("datarangetableref:sqldr1", Map.of("tableName", "sql_dr_t", "type", "1", "columnName", "shop_id"));
        redis.opsForHash().putAll("datarangetableref:sqldr2", Map.of("tableName", "sql_dr_t", "type", "3", "columnName", "cat_id"));
        // Scores 1 and 2 order the two table-ref ids in the sorted set that lists the policy
        // entries.
        redis.opsForZSet().add("datarangetableref", "sqldr1", 1);
        redis.opsForZSet().add("datarangetableref", "sqldr2", 2);
        redis.opsForSet().add("datarangeshopref:sqlDR", "s1");
        redis.opsForSet().add("datarangecategoryref:sqlDR", "c1");
        // The cast is needed because setActiveProfiles exists only on ConfigurableEnvironment; the
        // profile is switched in place for the rest of the test.
        ConfigurableEnvironment environment = (ConfigurableEnvironment) context.getEnvironment();
        // The finally block restores the profile and removes every seeded key, even when an
        // assertion fails, so later tests see a clean policy.
        try {
            ServiceSession session = new ServiceSession();
            // The id "sqlDR" is the suffix of the shop and category set keys seeded above.
            session.setDataRangeId("sqlDR");
            template.onSetContext(session);
            // Shop set {s1} drops row 2 and category set {c1} drops row 3, so only id 1 is left.
            assertThat(template.select(new Query(), "sql_dr_t")).extracting(r -> r.get("id")).containsExactly(1);
            // a mapper's @Param map holds no session: its SELECT runs as written
            if (!template.getConfiguration().hasMapper(ByShop.class)) {
                // MyBatis refuses to add a mapper type it already knows, so the type is added only
                // once per shared configuration.
                template.getConfiguration().addMapper(ByShop.class);
            }
            // Row 2 comes back even though s2 lies outside the range, because this SELECT is not
            // rewritten.
            assertThat(template.getMapper(ByShop.class).ids("s2")).containsExactly(2);
            environment.setActiveProfiles("test");
            // Under the "test" profile no condition is added, so all 3 rows are counted.
            assertThat(template.count(new Query(), "sql_dr_t")).isEqualTo(3);
            // a policy that cannot be read stops the SELECT instead of running it unfiltered
            environment.setActiveProfiles("sqldr");
            // A plain string under a key the rewrite reads as a hash makes Redis answer with a
            // WRONGTYPE error, which reaches the caller.
            redis.opsForValue().set("datarangetableref:sqldr3", "not a hash");
            redis.opsForZSet().add("datarangetableref", "sqldr3", 3);
            assertThatThrownBy(() -> template.select(new Query(), "sql_dr_t")).hasMessageContaining("WRONGTYPE");
        } finally {
            environment.setActiveProfiles("sqldr");
            // Removes sqldr3 as well, which only exists if the last step was reached; removing an
            // absent member is harmless.
            redis.opsForZSet().remove("datarangetableref", "sqldr1", "sqldr2", "sqldr3");
            redis.delete(List.of("datarangetableref:sqldr1", "datarangetableref:sqldr2", "datarangetableref:sqldr3",
                    "datarangeshopref:sqlDR", "datarangecategoryref:sqlDR"));
            jdbc.execute("DROP TABLE IF EXISTS sql_dr_t");
        }
    }

    @Test
    void analyzeRequestAddsPolicyConditions() {
        // The policy map is keyed table → column → allowed values.
        Map<String, Map<String, List<String>>> policy = new HashMap<>();
        policy.put("sql_dr_t", Map.of("shop_id", List.of("s1", "s2")));
        // The "@" column holds raw condition text in which "@." is replaced by the table's alias.
        policy.put("sql_dr_u", Map.of("@", List.of("@.org LIKE '01%'")));
        DataRangeExecutorWrapper wrapper = new DataRangeExecutorWrapper();
        // With no alias, the column is qualified by the table name and ANDed onto the existing
        // WHERE; the output is also upper-cased and reformatted.
        assertThat(analyze(wrapper, "select * from sql_dr_t where a = ?", policy))
                .isEqualTo("SELECT * FROM sql_dr_t WHERE a = ? AND sql_dr_t.shop_id IN ('s1', 's2')");
        // With an alias, the alias qualifies the column and a WHERE clause is created.
        assertThat(analyze(wrapper, "select * from sql_dr_t t", policy))
                .isEqualTo("SELECT * FROM sql_dr_t t WHERE t.shop_id IN ('s1', 's2')");
        // Both conditions land in the ON of the join that brings in sql_dr_u; the join with
        // "other" has no policy and is left as written.
        assertThat(analyze(wrapper, "select t.a from sql_dr_t t join sql_dr_u u on t.id = u.id join other o on o.id = t.id", policy))
                .isEqualTo("SELECT t.a FROM sql_dr_t t JOIN sql_dr_u u ON t.id = u.id AND t.shop_id IN ('s1', 's2')"
                        + " AND u.org LIKE '01%' JOIN other o ON o.id = t.id");
        // A table absent from the policy gains nothing, but the SQL is still reprinted in
        // upper-case keywords.
        assertThat(analyze(wrapper, "select * from other", policy)).isEqualTo("SELECT * FROM other");
        assertThat(analyze(wrapper, "select 1", policy)).isEqualTo("SELECT 1");
        // A statement that does not parse raises Druid's ParserException rather than being passed
        // through.
        assertThatThrownBy(() -> analyze(wrapper, "select * from sql_dr_t where", policy)).isInstanceOf(ParserException.class);
    }

    private static String analyze(DataRangeExecutorWrapper wrapper, String sql, Map<String, Map<String, List<String>>> policy) {
        // Collapses every run of whitespace to one space, so the multi-line printed SQL compares
        // as single-line text.
        return wrapper.onMySQLAnalyzeRequest(sql, policy).replaceAll("\\s+", " ").trim();
    }
}
