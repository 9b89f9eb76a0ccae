/*
 * Builds a Druid connection pool for the config server database. Druid settings from the config
 * server properties are applied first. Any username, password, URL or driver class still null is
 * then filled from the metadb connection properties, with the URL assembled from host, port,
 * database and the two timeouts. The resulting driver, user and URL are logged at construction.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.property.PropertyManager;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * <tt>ConfigServerDataSourceWrapper</tt> is a druid data source for config server.
 */
@Deprecated
@Slf4j
public class ConfigServerDataSourceWrapper extends DruidDataSource {

    private static final String JDBC_URL_FORMAT = "jdbc:oceanbase://%s:%d/%s?"
            + "useUnicode=true&characterEncoding=UTF8&encloseParamInParentheses=false&connectTimeout=%d"
            + "&socketTimeout=%d&rewriteBatchedStatements=true&zeroDateTimeBehavior=convertToNull"
            + "&compatibleMysqlVersion=8";

    public ConfigServerDataSourceWrapper(OcpClusterProperty.MetaDbProperties properties,
            PropertyManager.ConfigServerDbProperties dbProperties,
            int connectTimeout, int socketTimeoutMs) {
        Properties p = new Properties();
        // A null holder or a null Druid map leaves the properties empty, so the null checks below
        // decide every value.
        if (dbProperties != null && dbProperties.getDruid() != null) {
            p.putAll(dbProperties.getDruid());
        }
        super.configFromPropety(p);
        // A value already set through the Druid properties wins; the metadb value is used only
        // when the field is still null after configuration.
        if (super.getUsername() == null) {
            super.setUsername(properties.getUsername());
        }
        if (super.getPassword() == null) {
            super.setPassword(properties.getPassword());
        }
        if (super.getUrl() == null) {
            String url = formatUrl(properties, connectTimeout, socketTimeoutMs);
            super.setUrl(url);
        }
        if (super.getDriverClassName() == null) {
            super.setDriverClassName(properties.getDriverClassName());
        }
        log.info("[config server datasource] driver class={}", getDriverClassName());
        log.info("[config server datasource] username={}", getUsername());
        log.info("[config server datasource] jdbc url={}", getUrl());
    }

    private String formatUrl(final OcpClusterProperty.MetaDbProperties p, int connectTimeout, int socketTimeoutMs) {
        Validate.notEmpty(p.getHost(), "host required while url not set");
        Validate.notEmpty(p.getPort(), "port required while url not set");
        Validate.notEmpty(p.getDatabase(), "database required while url not set");
        // Validate throws for a null or empty host, port or database before this line runs, and a
        // non-numeric port throws NumberFormatException here.
        Integer portNumber = Integer.parseInt(p.getPort());
        // IPv6 literals are bracketed so the colon before the port stays unambiguous, e.g. ::1
        // with port 2881 becomes [::1]:2881.
        String host = IPUtils.isIPV6(p.getHost()) ? String.format("[%s]", p.getHost()) : p.getHost();
        return String.format(JDBC_URL_FORMAT, host, portNumber, p.getDatabase(), connectTimeout, socketTimeoutMs);
    }
}
