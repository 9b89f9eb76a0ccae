/*
 * Runs an SQL seed script from the classpath against the metadb data source right after the bean
 * is built. DependsOn orders it after the metaEntityManagerFactory bean.
 */
package com.veldevel.ocp.core.security.organization;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/** Adds the default organization (id 10000000), which SSO-created users join, at start when missing. */
@Slf4j
@Component
@DependsOn("metaEntityManagerFactory")
public class DefaultOrganizationLoader {

    private static final String SCRIPT = "metadb/organization-seed.sql";

    private final DataSource metaDataSource;

    public DefaultOrganizationLoader(@Qualifier("metaDataSource") DataSource metaDataSource) {
        this.metaDataSource = metaDataSource;
    }

    @PostConstruct
    public void load() {
        // The script runs on every start; the populator stops at the first failing statement by
        // default, and the exception aborts bean creation and with it the start.
        new ResourceDatabasePopulator(new ClassPathResource(SCRIPT)).execute(metaDataSource);
        log.info("Default organization loaded from {}", SCRIPT);
    }
}
