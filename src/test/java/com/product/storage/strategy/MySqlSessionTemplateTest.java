/*
 * Checks that a session passed to MySqlSessionTemplate.onSetContext(ServiceSession) reaches the
 * onSetContext(SqlSession, entID, shopCode, userCode) hook before a statement runs, and that the
 * context is bound to the calling thread only. An anonymous subclass records the hook's arguments,
 * a count on DUAL triggers it, and the same statement run on a second thread must record nulls.
 */
package com.product.storage.strategy;

import static org.assertj.core.api.Assertions.assertThat;

import com.product.model.ServiceSession;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = com.example.ExampleApplication.class)
class MySqlSessionTemplateTest {
    @Autowired SqlSessionFactory sqlSessionFactory;

    @Test
    void sessionContextReachesHookBeforeStatement() throws Exception {
        // Synchronized because the second thread appends to the list.
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        MySqlSessionTemplate template = new MySqlSessionTemplate(sqlSessionFactory) {
            @Override
            public void onSetContext(SqlSession sqlSession, Long entID, String shopCode, String userCode) {
                // The hook receives the session executing the statement, not the template itself.
                assertThat(sqlSession).isNotSameAs(this);
                seen.addAll(Arrays.asList(entID, shopCode, userCode));
            }
        };
        ServiceSession session = new ServiceSession();
        session.setEnt_id(7L);
        session.setShop_code("S01");
        session.setUser_code("u1");
        template.onSetContext(session);
        // DUAL with no conditions makes "FMybatisTemplate.count" return 1.
        Map<String, Object> params = Map.of("table", "DUAL", "conditions", List.of());
        assertThat((Long) template.selectOne("FMybatisTemplate.count", params)).isEqualTo(1L);
        assertThat(seen).containsExactly(7L, "S01", "u1");
        // the context is per thread: another thread's statement sees none
        seen.clear();
        Thread other = new Thread(() -> template.selectOne("FMybatisTemplate.count", params));
        other.start();
        // join() makes the other thread's entries visible before the assertion.
        other.join();
        assertThat(seen).containsExactly(null, null, null);
        template.onSetContext(new ServiceSession()); // leave no shop code on this thread
    }
}
