/*
 * Extends mybatis-spring's template so the five single-statement calls that take a parameter run
 * through a second proxy, contextSession. That proxy obtains the Spring-managed session, calls
 * onSetContext with it and this thread's entID, shopCode and userCode, then runs the statement.
 * The setters store context values per thread, and the proxy reads them at call time. Overloads
 * not overridden here go through the parent's own proxy and skip the hook.
 */
package com.product.storage.strategy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.MyBatisExceptionTranslator;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.dao.support.PersistenceExceptionTranslator;

/**
 * mybatis-spring's template with a session context. The context (entID, shop, user, ...) is held
 * per thread, because one singleton template serves every request. Before each statement run
 * through selectOne, selectList, insert, update or delete(statement, parameter), onSetContext(sqlSession, entID, shopCode, userCode) is called with the SqlSession that then runs
 * the statement (the transaction's session inside a Spring transaction).
 */
public class SqlSessionTemplate extends org.mybatis.spring.SqlSessionTemplate {

    /**
     * Each value stays set on a thread until its setter is called again; nothing here removes it.
     */
    private final ThreadLocal<Long> entID = new ThreadLocal<>();
    private final ThreadLocal<String> shopCode = new ThreadLocal<>();
    private final ThreadLocal<String> userCode = new ThreadLocal<>();
    private final ThreadLocal<String> entCode = new ThreadLocal<>();
    private final ThreadLocal<String> appCode = new ThreadLocal<>();
    private final ThreadLocal<String> dataRangeId = new ThreadLocal<>();

    /**
     * Built once in the constructor and shared by all threads; the per-call state lives in the
     * ThreadLocals and the Spring-managed session.
     */
    private final SqlSession contextSession;

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        this(sqlSessionFactory, sqlSessionFactory.getConfiguration().getDefaultExecutorType());
    }

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        // Translator over the environment's DataSource, created lazily (the true flag).
        this(sqlSessionFactory, executorType, new MyBatisExceptionTranslator(
                sqlSessionFactory.getConfiguration().getEnvironment().getDataSource(), true));
    }

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        super(sqlSessionFactory, executorType, exceptionTranslator);
        this.contextSession = (SqlSession) Proxy.newProxyInstance(SqlSessionFactory.class.getClassLoader(),
                new Class[]{SqlSession.class}, new ContextInterceptor());
    }

    /**
     * Setters affect only the calling thread.
     */
    public void setEntID(Long entID) {
        this.entID.set(entID);
    }

    public void setShopCode(String shopCode) {
        this.shopCode.set(shopCode);
    }

    public void setUserCode(String userCode) {
        this.userCode.set(userCode);
    }

    public void setEntCode(String entCode) {
        this.entCode.set(entCode);
    }

    public void setAppCode(String appCode) {
        this.appCode.set(appCode);
    }

    public void setDataRangeId(String dataRangeId) {
        this.dataRangeId.set(dataRangeId);
    }

    /**
     * Called before every statement with the session that runs it and this thread's context.
     */
    public void onSetContext(SqlSession sqlSession, Long entID, String shopCode, String userCode) {
    }

    @Override
    public <T> T selectOne(String statement, Object parameter) {
        // Going through contextSession instead of the parent's proxy is what triggers
        // onSetContext.
        return contextSession.selectOne(statement, parameter);
    }

    @Override
    public <E> List<E> selectList(String statement, Object parameter) {
        return contextSession.selectList(statement, parameter);
    }

    @Override
    public int insert(String statement, Object parameter) {
        return contextSession.insert(statement, parameter);
    }

    @Override
    public int update(String statement, Object parameter) {
        return contextSession.update(statement, parameter);
    }

    @Override
    public int delete(String statement, Object parameter) {
        return contextSession.delete(statement, parameter);
    }

    /**
     * As mybatis-spring's own proxy: takes the Spring-managed SqlSession, calls the context hook,
     * runs the statement, commits when no Spring transaction holds the session, and translates
     * MyBatis exceptions.
     */
    private class ContextInterceptor implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            SqlSessionFactory factory = getSqlSessionFactory();
            // Inside a Spring transaction this is the transaction's session; otherwise it is a new
            // one.
            SqlSession sqlSession = SqlSessionUtils.getSqlSession(factory, getExecutorType(), getPersistenceExceptionTranslator());
            try {
                // The hook runs before the statement and on the same session, so anything it
                // prepares is in place before executor plugins run.
                onSetContext(sqlSession, entID.get(), shopCode.get(), userCode.get());
                // Reflection wraps any failure in InvocationTargetException, which unwrapThrowable
                // removes below.
                Object result = method.invoke(sqlSession, args);
                if (!SqlSessionUtils.isSqlSessionTransactional(sqlSession, factory)) {
                    // commit(true) forces a commit for sessions no Spring transaction manages;
                    // Spring commits the transactional ones.
                    sqlSession.commit(true);
                }
                return result;
            } catch (Throwable t) {
                Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
                if (getPersistenceExceptionTranslator() != null && unwrapped instanceof PersistenceException) {
                    // Closed here and nulled so the finally block does not close it a second time.
                    SqlSessionUtils.closeSqlSession(sqlSession, factory);
                    sqlSession = null;
                    Throwable translated = getPersistenceExceptionTranslator().translateExceptionIfPossible((PersistenceException) unwrapped);
                    // A null translation means Spring has no matching exception, so the MyBatis
                    // exception is thrown as is.
                    if (translated != null) {
                        unwrapped = translated;
                    }
                }
                throw unwrapped;
            } finally {
                if (sqlSession != null) {
                    // For a transactional session this only releases the reference; the
                    // transaction keeps it open.
                    SqlSessionUtils.closeSqlSession(sqlSession, factory);
                }
            }
        }
    }
}
