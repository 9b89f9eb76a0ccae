/*
 * Builds a Druid connection pool for the monitor database. Settings from the monitordb map are
 * applied first. Any username, password, URL or driver class still null is then filled from the
 * monitor database properties, with the URL built from host, port, database and a socket timeout.
 * The final driver, user and URL are logged at construction.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.property.PropertyManager;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * <tt>MonitordbDataSourceWrapper</tt> is a druid data source for monitor database
 */
@Slf4j
@Deprecated
public class MonitordbDataSourceWrapper extends DruidDataSource {

    private static final long serialVersionUID = 7983245794362808448L;
    /**
     * Only host, port, database and socket timeout are substituted. The connect timeout is fixed
     * at 2000 in the template, and allowMultiQueries is enabled, unlike the config server format.
     */
    private static final String JDBC_URL_FORMAT = "jdbc:oceanbase://%s:%d/%s?useUnicode=true&characterEncoding=utf-8"
            + "&encloseParamInParentheses=false&connectTimeout=2000&socketTimeout=%d"
            + "&rewriteBatchedStatements=true&allowMultiQueries=true&zeroDateTimeBehavior=convertToNull"
            + "&compatibleMysqlVersion=8";

    public MonitordbDataSourceWrapper(final PropertyManager.MonitorDbProperties properties,
            PropertyManager.MonitorDbExtraProperties extraProperties,
            int socketTimeoutMs) {
        Properties p = new Properties();
        // If either the extra properties or their monitordb map is null, nothing is preset, and
        // each null check below falls back to the monitor database settings.
        if (extraProperties != null && extraProperties.getMonitordb() != null) {
            p.putAll(extraProperties.getMonitordb());
        }
        super.configFromPropety(p);
        if (super.getUsername() == null) {
            super.setUsername(properties.getUsername());
        }
        if (super.getPassword() == null) {
            // The fallback password comes from getDecryptPassword, not a plain password getter.
            super.setPassword(properties.getDecryptPassword());
        }
        if (super.getUrl() == null) {
            String url = formatUrl(properties, socketTimeoutMs);
            super.setUrl(url);
        }
        if (super.getDriverClassName() == null) {
            super.setDriverClassName(properties.getDriverClassName());
        }
        log.info("[monitordb] driver class={}", getDriverClassName());
        log.info("[monitordb] username={}", getUsername());
        log.info("[monitordb] jdbc url={}", getUrl());
    }

    private String formatUrl(final PropertyManager.MonitorDbProperties p, int socketTimeoutMs) {
        Validate.notEmpty(p.getHost(), "host required while url not set");
        Validate.notEmpty(p.getPort(), "port required while url not set");
        Validate.notEmpty(p.getDatabase(), "database required while url not set");
        String host = IPUtils.isIPV6(p.getHost()) ? String.format("[%s]", p.getHost()) : p.getHost();
        Integer portNumber = Integer.parseInt(p.getPort());
        return String.format(JDBC_URL_FORMAT, host, portNumber, p.getDatabase(), socketTimeoutMs);
    }

}
