/*
 * Builds the meta database HikariConfig: entries of the meta database hikari map are applied
 * first, then driver, URL, username and password come from Spring's datasource properties only
 * where the map left them null. The settings are logged with password-like keys masked.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.zaxxer.hikari.HikariConfig;

import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;

@Slf4j
public class MetadbHikariConfigHelper {

    public static HikariConfig buildConfig(DataSourceProperties dataSourceProperties,
            OcpClusterProperty.MetaDbProperties metaDbProperties) {
        // Only a null hikari map is handled; it leaves the Properties empty, so all four
        // connection fields come from Spring's datasource properties.
        Map<String, String> hikariConfigs = metaDbProperties.getHikari();
        Properties p = new Properties();
        if (hikariConfigs != null) {
            for (String key : hikariConfigs.keySet()) {
                p.put(key, hikariConfigs.get(key));
            }
        }
        HikariConfig config = new HikariConfig(p);
        if (config.getDriverClassName() == null) {
            config.setDriverClassName(dataSourceProperties.getDriverClassName());
        }
        if (config.getJdbcUrl() == null) {
            // The URL is used exactly as configured; no host, port or timeout formatting happens
            // for this pool.
            config.setJdbcUrl(dataSourceProperties.getUrl());
        }
        if (config.getUsername() == null) {
            config.setUsername(dataSourceProperties.getUsername());
        }
        if (config.getPassword() == null) {
            config.setPassword(dataSourceProperties.getPassword());
        }
        config.setRegisterMbeans(false);
        log.info("[metadb] driver class={}", config.getDriverClassName());
        log.info("[metadb] username={}", config.getUsername());
        log.info("[metadb] jdbc url={}", config.getJdbcUrl());
        // password values are masked so they never reach the log
        p.forEach((k, v) -> log.info("[metadb] hikari config {}={}", k,
                StringUtils.containsIgnoreCase(String.valueOf(k), "password") ? "******" : v));
        return config;
    }

}
