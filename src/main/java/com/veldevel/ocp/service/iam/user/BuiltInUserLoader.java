package com.veldevel.ocp.service.iam.user;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/** Loads the built-in roles, their permissions and the admin user into the metadb at start. */
@Slf4j
@Component
@DependsOn("metaEntityManagerFactory")
public class BuiltInUserLoader {

    private static final String SCRIPT = "metadb/iam-seed.sql";

    private final DataSource metaDataSource;

    public BuiltInUserLoader(@Qualifier("metaDataSource") DataSource metaDataSource) {
        this.metaDataSource = metaDataSource;
    }

    /**
     * Runs on every start, so the script runs again over rows already loaded; a failing statement
     * throws and stops this bean from starting.
     */
    @PostConstruct
    public void load() {
        new ResourceDatabasePopulator(new ClassPathResource(SCRIPT)).execute(metaDataSource);
        log.info("Built-in roles and users loaded from {}", SCRIPT);
    }
}
