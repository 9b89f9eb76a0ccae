/*
 * Builds a MyBatis session factory on the monitorDataSource bean, and a session template on that
 * factory, as named beans.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.server.common.config.MybatisConfigurations;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The MyBatis session factory of the monitordb, which DefaultPerfConfiguration's mappers use. */
@Configuration
public class MonitorMybatisConfiguration {

    /**
     * Named so the template below can select it by qualifier.
     */
    @Bean("mybatisMonitorSqlSessionFactory")
    public SqlSessionFactory mybatisMonitorSqlSessionFactory(@Qualifier("monitorDataSource") DataSource dataSource)
            throws Exception {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // Settings come from the shared MybatisConfigurations.create().
        factory.setConfiguration(MybatisConfigurations.create());
        // getObject builds the factory from the data source and configuration set above, so both
        // must be set before this call.
        return factory.getObject();
    }

    /** With two session factories, Boot's own template would not know which to take. */
    @Bean
    public SqlSessionTemplate mybatisMonitorSqlSessionTemplate(
            @Qualifier("mybatisMonitorSqlSessionFactory") SqlSessionFactory factory) {
        // One template instance serves all its callers, opening sessions on the given factory as
        // they are needed.
        return new SqlSessionTemplate(factory);
    }
}
