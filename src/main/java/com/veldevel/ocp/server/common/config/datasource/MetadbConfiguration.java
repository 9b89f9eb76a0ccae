/*
 * Sets up the primary meta database stack: a HikariCP pool, JDBC templates, a JPA entity manager
 * factory and its transaction manager, chained through bean qualifiers in that order. The JPA
 * repository scan ties the listed repository packages to this entity manager factory and
 * transaction manager. Because the data source, template, factory and transaction manager are
 * marked primary, unqualified injections of those types resolve here and not to the monitor or
 * config server beans.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableJpaRepositories(
        basePackages = {"com.veldevel.ocp.lb.manager.repo",
                "com.veldevel.ocp.alarm.metadb.repo",
                "com.veldevel.ocp.core.metadb.repo",
                "com.veldevel.ocp.service.sop.repository",
                "com.veldevel.ocp.inspection.repo",
                "com.veldevel.ocp.diagnosis.repo",
                "com.veldevel.ocp.binlog.repo",
                "com.veldevel.ocp.compute.checker.repo",
                "com.veldevel.ocp.compute.checker.repo",
                "com.veldevel.ocp.monitor.repository",
                "com.veldevel.ocp.selfcure.dao",
                "com.veldevel.ocp.collector.dao",
                "com.veldevel.ocp.security"
        },
        entityManagerFactoryRef = "metaEntityManagerFactory",
        transactionManagerRef = "metaTransactionManager")
@Configuration
@EnableTransactionManagement
public class MetadbConfiguration {

    // Connection settings come from Spring's standard datasource properties, overridden field by
    // field by the meta database hikari map.
    @Primary
    @Bean(name = "metaDataSource")
    public DataSource metaDataSource(DataSourceProperties dataSourceProperties,
            OcpClusterProperty.MetaDbProperties metaDbProperties) {
        HikariConfig config = MetadbHikariConfigHelper.buildConfig(dataSourceProperties, metaDbProperties);
        return new HikariDataSource(config);
    }

    @Primary
    @Bean(name = "metaJdbcTemplate")
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate metaNamedJdbcTemplate(@Qualifier("metaDataSource") DataSource metaDataSource) {
        return new NamedParameterJdbcTemplate(metaDataSource);
    }

    @Primary
    @Bean(name = "metaEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean metaEntityManagerFactory(EntityManagerFactoryBuilder builder,
            @Qualifier("metaDataSource") final DataSource metaDataSource) {
        // Entities are discovered only in the listed packages; an entity class outside them is not
        // managed by this factory.
        return builder
                .dataSource(metaDataSource)
                .packages("com.veldevel.ocp.core.metadb.repo", "com.veldevel.ocp.alarm.metadb.repo",
                        "com.veldevel.ocp.service.sop.entity",
                        "com.veldevel.ocp.inspection.entity",
                        "com.veldevel.ocp.binlog.entity",
                        "com.veldevel.ocp.diagnosis.entity",
                        "com.veldevel.ocp.lb.manager.entity",
                        "com.veldevel.ocp.perf.ash.entity.metadb",
                        "com.veldevel.ocp.compute.checker.entity",
                        "com.veldevel.ocp.monitor.repository",
                        "com.veldevel.ocp.selfcure.dao",
                        "com.veldevel.ocp.collector.dao",
                        "com.veldevel.ocp.security")
                .build();
    }

    // Being primary, this is the manager used by @Transactional methods that name no transaction
    // manager.
    @Primary
    @Bean(name = "metaTransactionManager")
    public PlatformTransactionManager metaTransactionManager(
            @Qualifier("metaEntityManagerFactory") final LocalContainerEntityManagerFactoryBean
                    metaEntityManagerFactory) {
        // getObject returns the entity manager factory built by the factory bean; requireNonNull
        // makes startup fail at once with a NullPointerException if there is none.
        return new JpaTransactionManager(Objects.requireNonNull(metaEntityManagerFactory.getObject()));
    }
}
