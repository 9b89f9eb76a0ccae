/*
 * Builds a dedicated HikariCP pool for the config server tables and a MyBatis session factory on
 * top of it, which the mapper scan binds to the mapper interfaces in the configurl dao package.
 * Connection settings come from the config server and meta database property beans, with timeouts
 * from Spring properties, all merged by ConfigServerHikariConfigHelper. The session factory
 * receives the data source bean by qualifier, so the pool is created first.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.server.common.config.MybatisConfigurations;
import com.veldevel.ocp.server.common.interceptor.SqlStatementInterceptor;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.Resource;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@MapperScan(
        basePackages = "com.veldevel.ocp.core.configurl.dao",
        sqlSessionFactoryRef = "configServerSqlSessionFactory")
@Configuration
public class ConfigServerConfiguration {

    /**
     * Defaults to 2000 ms when the property is absent; it reaches the generated JDBC URL only when
     * the hikari entries give no jdbcUrl.
     */
    @Value("${ocp.config.server.datasource.connect-timeout:2000}")
    private int connectTimeoutMs;

    @Value("${ocp.config.server.datasource.socket-timeout:30000}")
    private int socketTimeoutMs;

    /**
     * When true, every statement run through this factory passes through SqlStatementInterceptor;
     * the initializer is overwritten by the injected value.
     */
    @Value("${ocp.mybatis.sql.print:false}")
    private boolean printSql = false;

    @Resource
    private PropertyManager.ConfigServerDbProperties configServerDbProperties;

    @Resource
    private OcpClusterProperty.MetaDbProperties metaDbProperties;

    @Bean(name = "configServerDataSource")
    public DataSource configServerDataSource() {
        HikariConfig config = ConfigServerHikariConfigHelper
                .buildConfig(metaDbProperties, configServerDbProperties, connectTimeoutMs, socketTimeoutMs);
        return new HikariDataSource(config);
    }

    @Bean(name = "configServerSqlSessionFactory")
    public SqlSessionFactory configServerSqlSessionFactory(
            @Qualifier("configServerDataSource") DataSource configServerDataSource) throws Exception {
        SqlSessionFactoryBean sessionFactory = new SqlSessionFactoryBean();
        sessionFactory.setDataSource(configServerDataSource);
        org.apache.ibatis.session.Configuration configuration = MybatisConfigurations.create();
        sessionFactory.setConfiguration(configuration);
        if (printSql) {
            sessionFactory.setPlugins(new SqlStatementInterceptor());
        }
        // getObject builds the factory on its first call from the data source, configuration and
        // plugins set above, so every setter must run before it.
        return sessionFactory.getObject();
    }

}
