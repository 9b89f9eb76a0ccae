/*
 * A MyBatis executor plugin that times each intercepted update and query call and logs the
 * statement id, elapsed milliseconds, SQL text and parameter object at info level. The log line is
 * written in a finally block, so it appears whether the statement returns or throws.
 */
package com.veldevel.ocp.server.common.interceptor;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@Slf4j
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class SqlStatementInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement statement = (MappedStatement) invocation.getArgs()[0];
        Object parameter = invocation.getArgs()[1];
        // The SQL is bound before proceeding, from the same parameter object, so the logged text
        // is this call's statement with its placeholders, not the values.
        BoundSql boundSql = statement.getBoundSql(parameter);
        long start = System.currentTimeMillis();
        try {
            return invocation.proceed();
        } finally {
            // Runs of whitespace, including newlines from mapper XML, collapse to single spaces so
            // each statement logs on one line.
            log.info("[mybatis] id={}, cost={}ms, sql={}, parameters={}", statement.getId(),
                    System.currentTimeMillis() - start, boundSql.getSql().replaceAll("\\s+", " "), parameter);
        }
    }
}
