/*
 * Wires the monitor database: a HikariCP pool built from the effective monitor database properties
 * of OcpMultiAzoneService plus extra hikari entries, JDBC templates, and a JPA entity manager
 * factory with its transaction manager for the monitordb repository packages. None of these beans
 * is primary, so callers must select them by qualifier or name. The configuration depends on the
 * propertyManager bean, so Spring creates that bean before this one.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

@EnableJpaRepositories(
        basePackages = {"com.veldevel.ocp.core.monitordb.repo", "com.veldevel.ocp.alarm.monitordb"},
        entityManagerFactoryRef = "monitorEntityManagerFactory",
        transactionManagerRef = "monitorTransactionManager")
@Configuration
@DependsOn("propertyManager")
public class MonitordbConfiguration {

    // Defaults to 120000 ms, well above the config server's 30000 ms; it becomes the socketTimeout
    // of the generated URL.
    @Value("${ocp.monitor.datasource.socket.timeout.ms:120000}")
    private int socketTimeoutMs;

    // Its monitordb map supplies hikari overrides; only keys with the "hikari." prefix are used.
    @Autowired
    private PropertyManager.MonitorDbExtraProperties monitorDbExtraProperties;

    @Bean(name = "monitorDataSource")
    public DataSource monitorDataSource(OcpMultiAzoneService multiAzoneService) {
        // The monitor database properties are read once, when this bean is created.
        HikariConfig config = MonitordbHikariConfigHelper.buildConfig(
                multiAzoneService.getEffectiveMonitorDbProperties(), monitorDbExtraProperties, socketTimeoutMs);
        return new HikariDataSource(config);
    }

    @Bean("monitorJdbcTemplate")
    public JdbcTemplate monitorJdbcTemplate(@Qualifier("monitorDataSource") DataSource monitorDataSource) {
        return new JdbcTemplate(monitorDataSource);
    }

    @Bean("monitorJdbcTemplate")
    public JdbcTemplate monitorJdbcTemplateWhileDisabled(
            @Qualifier("metaDataSource") DataSource metaDataSource) {
        return new JdbcTemplate(metaDataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate monitorNamedJdbcTemplate(
            @Qualifier("monitorDataSource") DataSource monitorDataSource) {
        return new NamedParameterJdbcTemplate(monitorDataSource);
    }

    @Bean(name = "monitorEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean monitorEntityManagerFactory(
            @Qualifier("monitorDataSource") DataSource monitorDataSource, EntityManagerFactoryBuilder builder) {
        // Entities from these packages are mapped against the monitor pool; the repositories of
        // the two scanned packages reach it through the scan's entityManagerFactoryRef.
        return builder
                .dataSource(monitorDataSource)
                .packages("com.veldevel.ocp.core.monitordb",
                        "com.veldevel.ocp.alarm.monitordb",
                        "com.veldevel.ocp.perf.ash.entity.monitordb",
                        "com.veldevel.ocp.perf.sql.entity",
                        "com.veldevel.ocp.perf.sql.diag.entity",
                        "com.veldevel.ocp.perf.awr.entity"
                )
                .build();
    }

    @Bean
    public PlatformTransactionManager monitorTransactionManager(
            @Qualifier("monitorEntityManagerFactory") final LocalContainerEntityManagerFactoryBean
                    monitorEntityManagerFactory) {
        // Fails startup with a NullPointerException if the factory bean yields no entity manager
        // factory. @Transactional methods that name no manager get the primary meta manager, not
        // this one.
        return new JpaTransactionManager(Objects.requireNonNull(monitorEntityManagerFactory.getObject()));
    }

}
