/*
 * Builds the monitor database HikariConfig from two sources: entries prefixed "hikari." in the
 * extra properties map become HikariConfig properties, and the monitor database properties fill
 * driver, URL, username and password wherever those entries leave them null. A URL is generated
 * only when none is configured, and that path requires host, port and database. The settings are
 * logged with password-like keys masked.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.property.PropertyManager;
import com.zaxxer.hikari.HikariConfig;

import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class MonitordbHikariConfigHelper {

    /**
     * Placeholders in order: host, port, database, socket timeout; the connect timeout is fixed at
     * 2000 ms, and multi-statement queries are allowed.
     */
    private static final String JDBC_URL_FORMAT =
            "jdbc:oceanbase://%s:%d/%s"
                    + "?useUnicode=true&characterEncoding=utf-8&encloseParamInParentheses=false"
                    + "&connectTimeout=2000&socketTimeout=%d&rewriteBatchedStatements=true&allowMultiQueries=true&zeroDateTimeBehavior=convertToNull"
                    + "&compatibleMysqlVersion=8";

    public static HikariConfig buildConfig(PropertyManager.MonitorDbProperties properties,
            PropertyManager.MonitorDbExtraProperties extraProperties, int socketTimeoutMs) {
        Properties p = new Properties();
        if (extraProperties != null && extraProperties.getMonitordb() != null) {
            Map<String, String> extra = extraProperties.getMonitordb();
            for (String key : extra.keySet()) {
                // Keys without the prefix are ignored: "hikari.maximumPoolSize" = "20" becomes
                // maximumPoolSize 20, while "maximumPoolSize" alone is dropped.
                if (key.startsWith("hikari.")) {
                    // Takes the text after the first "hikari.", so "hikari.dataSource.x" yields
                    // "dataSource.x".
                    String propertyKey = StringUtils.substringAfter(key, "hikari.");
                    p.put(propertyKey, extra.get(key));
                }
            }
        }
        HikariConfig config = new HikariConfig(p);
        if (config.getDriverClassName() == null) {
            config.setDriverClassName(properties.getDriverClassName());
        }
        if (config.getJdbcUrl() == null) {
            config.setJdbcUrl(formatUrl(properties, socketTimeoutMs));
        }
        if (config.getUsername() == null) {
            config.setUsername(properties.getUsername());
        }
        if (config.getPassword() == null) {
            config.setPassword(properties.getPassword());
        }
        config.setRegisterMbeans(false);
        log.info("[monitordb] driver class={}", config.getDriverClassName());
        log.info("[monitordb] username={}", config.getUsername());
        log.info("[monitordb] jdbc url={}", config.getJdbcUrl());
        // password values are masked so they never reach the log
        p.forEach((k, v) -> log.info("[monitordb] hikari config {}={}", k,
                StringUtils.containsIgnoreCase(String.valueOf(k), "password") ? "******" : v));
        return config;
    }

    private static String formatUrl(PropertyManager.MonitorDbProperties p, int socketTimeoutMs) {
        Validate.notEmpty(p.getHost(), "host required while url not set");
        Validate.notEmpty(p.getPort(), "port required while url not set");
        Validate.notEmpty(p.getDatabase(), "database required while url not set");
        // Logs the raw parts before parsing, so a bad port shows up in the log just ahead of the
        // exception.
        log.info("host {}, port {}, database {}", p.getHost(), p.getPort(), p.getDatabase());
        // A port such as "2881" parses to 2881; a non-numeric port throws NumberFormatException,
        // and the data source bean is not created.
        Integer portNumber = Integer.parseInt(p.getPort());
        String host = IPUtils.isIPV6(p.getHost()) ? String.format("[%s]", p.getHost()) : p.getHost();
        return String.format(JDBC_URL_FORMAT, host, portNumber, p.getDatabase(), socketTimeoutMs);
    }

}
