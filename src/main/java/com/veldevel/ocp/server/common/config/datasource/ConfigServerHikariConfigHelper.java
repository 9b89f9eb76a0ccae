/*
 * Turns the config server's hikari map plus meta database defaults into a HikariConfig. Map
 * entries are applied first; driver, URL, username and password are then taken from the meta
 * database properties only where the map left them null. A URL is generated only when none is
 * configured, and that path requires host, port and database. The finished settings are logged
 * with password-like keys masked.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.property.PropertyManager;
import com.zaxxer.hikari.HikariConfig;

import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class ConfigServerHikariConfigHelper {

    /**
     * Placeholders in order: host, port, database, connect timeout, socket timeout.
     */
    private static final String JDBC_URL_FORMAT =
            "jdbc:oceanbase://%s:%d/%s"
                    + "?useUnicode=true&characterEncoding=UTF8&encloseParamInParentheses=false"
                    + "&connectTimeout=%d&socketTimeout=%d&rewriteBatchedStatements=true&zeroDateTimeBehavior=convertToNull"
                    + "&compatibleMysqlVersion=8";

    public static HikariConfig buildConfig(OcpClusterProperty.MetaDbProperties metaDbProperties,
            PropertyManager.ConfigServerDbProperties dbProperties, int connectTimeoutMs, int socketTimeoutMs) {
        Properties properties = new Properties();
        // A null property bean or a null hikari map leaves the Properties empty, so all four
        // connection fields fall back to the meta database values.
        if (dbProperties != null && dbProperties.getHikari() != null) {
            Map<String, String> hikari = dbProperties.getHikari();
            for (String key : hikari.keySet()) {
                properties.put(key, hikari.get(key));
            }
        }
        // Each key is applied to the HikariConfig property of that name, which is why the null
        // checks below let a configured jdbcUrl, username or password win over the defaults.
        HikariConfig config = new HikariConfig(properties);
        if (config.getDriverClassName() == null) {
            config.setDriverClassName(metaDbProperties.getDriverClassName());
        }
        if (config.getJdbcUrl() == null) {
            config.setJdbcUrl(formatUrl(metaDbProperties, connectTimeoutMs, socketTimeoutMs));
        }
        if (config.getUsername() == null) {
            config.setUsername(metaDbProperties.getUsername());
        }
        if (config.getPassword() == null) {
            config.setPassword(metaDbProperties.getPassword());
        }
        config.setRegisterMbeans(false);
        log.info("[config-server] driver class={}", config.getDriverClassName());
        log.info("[config-server] username={}", config.getUsername());
        log.info("[config-server] jdbc url={}", config.getJdbcUrl());
        // password values are masked so they never reach the log
        properties.forEach((k, v) -> log.info("[config-server] hikari config {}={}", k,
                StringUtils.containsIgnoreCase(String.valueOf(k), "password") ? "******" : v));
        return config;
    }

    private static String formatUrl(OcpClusterProperty.MetaDbProperties p, int connectTimeoutMs, int socketTimeoutMs) {
        // Validate.notEmpty throws NullPointerException on a null value and
        // IllegalArgumentException on an empty one, so a missing field stops bean creation with
        // the given message.
        Validate.notEmpty(p.getHost(), "host required while url not set");
        Validate.notEmpty(p.getPort(), "port required while url not set");
        Validate.notEmpty(p.getDatabase(), "database required while url not set");
        // A non-numeric port such as "28x1" throws NumberFormatException.
        Integer portNumber = Integer.parseInt(p.getPort());
        String host = IPUtils.isIPV6(p.getHost()) ? String.format("[%s]", p.getHost()) : p.getHost();
        return String.format(JDBC_URL_FORMAT, host, portNumber, p.getDatabase(), connectTimeoutMs, socketTimeoutMs);
    }

}
