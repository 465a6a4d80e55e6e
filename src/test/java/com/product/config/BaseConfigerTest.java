/*
 * Checks the data layer wired with default settings: a plain Hikari pool, a JdbcTemplate and a
 * plain MyBatis configuration with the data-range and slice interceptors. It also checks the
 * "StorageOperation" template in SIMPLE mode, a transaction manager on the same pool and the
 * message source, plus several service beans. The second test starts a separate application with
 * cross-timezone and mybatis-plus switched on and checks the swapped pool and configuration. It
 * then points the static SpringContext back at the test's context, because starting that
 * application repointed it.
 */
package com.product.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.product.component.ILogFileRecoderServiceImpl;
import com.product.storage.filter.DataRangeExecutorWrapper;
import com.product.storage.slice.filter.ExecutorSliceWrapper;
import com.product.storage.slice.filter.SliceBase;
import com.product.storage.template.FMybatisTemplate;
import com.product.timezone.TimeZoneHikariDataSource;
import com.product.util.SpringContext;
import com.product.util.UniqueID;
import com.shiji.core.service.ILogRecoderService;
import com.zaxxer.hikari.HikariDataSource;
import java.util.Locale;
import javax.sql.DataSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = com.example.ExampleApplication.class)
class BaseConfigerTest {
    @Autowired ApplicationContext context;

    @Test
    void wiresTheDataLayerOnMariaDB() {
        // The beans are fetched by the names they are declared under, such as "datasource",
        // "JdbcTemplate" and "StorageOperation".
        DataSource dataSource = context.getBean("datasource", DataSource.class);
        // With cross-timezone off, the pool must be the plain HikariDataSource and not its
        // time-zone subclass.
        assertThat(dataSource).isInstanceOf(HikariDataSource.class).isNotInstanceOf(TimeZoneHikariDataSource.class);
        assertThat(context.getBean("JdbcTemplate", JdbcTemplate.class).queryForObject("SELECT 1", Integer.class)).isEqualTo(1);
        SqlSessionFactory factory = context.getBean("sqlSessionFactory", SqlSessionFactory.class);
        // With mybatis-plus off, the factory holds an ordinary MyBatis Configuration and not the
        // mybatis-plus one.
        assertThat(factory.getConfiguration()).isNotInstanceOf(MybatisConfiguration.class);
        // the last plugin declared wraps the others: ExecutorSliceWrapper is at the top of the chain
        assertThat(factory.getConfiguration().getInterceptors()).extracting(Object::getClass)
                .containsExactly(DataRangeExecutorWrapper.class, ExecutorSliceWrapper.class);
        FMybatisTemplate storage = context.getBean("StorageOperation", FMybatisTemplate.class);
        assertThat(storage.getExecutorType()).isEqualTo(ExecutorType.SIMPLE);
        // An empty Query on DUAL counts the single row DUAL yields, so the result is 1.
        assertThat(storage.count(new Query(), "DUAL")).isEqualTo(1);
        assertThat(((DataSourceTransactionManager) context.getBean("primaryTransactionManager")).getDataSource()).isSameAs(dataSource);
        // Message key 10005 with the argument "id" must format to this text under Locale.ROOT.
        assertThat(context.getMessage("10005", new Object[]{"id"}, Locale.ROOT)).isEqualTo("dependency id is illegal key");
        assertThat(context.getBean("UniqueID", UniqueID.class)).isNotNull();
        assertThat(context.getBean(SliceBase.class)).isNotNull();
        // By default, the log recorder is the file-based implementation.
        assertThat(context.getBean(ILogRecoderService.class)).isInstanceOf(ILogFileRecoderServiceImpl.class);
        assertThat(context.getBean(RestTemplate.class)).isNotNull();
    }

    @Test
    void crossTimezoneAndMybatisPlus() {
        // Port 0 lets this second application take a free port beside the test's own.
        // try-with-resources closes it at the end.
        try (ConfigurableApplicationContext plus = new SpringApplicationBuilder(com.example.ExampleApplication.class)
                .run("--server.port=0", "--db.cross_timezone.enabled=true", "--mybatis-plus.enable=true")) {
            assertThat(plus.getBean("datasource")).isInstanceOf(TimeZoneHikariDataSource.class);
            SqlSessionFactory factory = plus.getBean("sqlSessionFactory", SqlSessionFactory.class);
            assertThat(factory.getConfiguration()).isInstanceOf(MybatisConfiguration.class);
            // contains, unlike the exact check above, lets other interceptors sit in the chain
            // beside these two.
            assertThat(factory.getConfiguration().getInterceptors()).extracting(Interceptor::getClass)
                    .contains(MybatisPlusInterceptor.class, ExecutorSliceWrapper.class);
            assertThat(plus.getBean("StorageOperation", FMybatisTemplate.class).count(new Query(), "DUAL")).isEqualTo(1);
        } finally {
            // the static SpringContext now points at the closed context: hand it back the test's one
            context.getBean(SpringContext.class).setApplicationContext(context);
        }
    }
}
