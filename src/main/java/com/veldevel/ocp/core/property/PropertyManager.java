package com.veldevel.ocp.core.property;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * Typed access to the server settings. Refresh-scoped, so a POST to the refresh endpoint makes
 * changed values visible; the nested classes are beans of their own bound to their prefixes.
 */
@Getter
@RefreshScope
@Component("propertyManager")
public class PropertyManager {

    /**
     * Client addresses that are never locked out after failed sign-ins (comma-separated).
     */
    @Value("${ocp.iam.login.client-address-whitelist:}")
    private List<String> clientAddressWhiteList;

    /**
     * Days a local user's password stays valid before it must be changed; 0 means it never expires.
     */
    @Value("${ocp.iam.password.expire-days:0}")
    private int passwordExpireDays;

    /**
     * VPC mode: the hosts of a VPC are reached through the SOCKS proxy on the IC host.
     */
    @Value("${ocp.network.vpc.mode.enabled:false}")
    private boolean vpcModeEnabled;

    /**
     * Address of the IC host, whose SOCKS proxy reaches the hosts of the VPCs.
     */
    @Value("${ocp.network.vpc.ic-host.address:}")
    private String icHostAddress;

    @Value("${ocp.network.vpc.ic-host.socks-port:1080}")
    private Integer icSocksPort;

    /**
     * Name of the managed cluster that holds the platform's own metadb; empty when no managed cluster does.
     */
    @Value("${ocp.meta.cluster.name:}")
    private String ocpMetaClusterName;

    /**
     * Monitordb connection target, bound from ocp.monitordb.
     */
    @Data
    @Component
    @ConfigurationProperties(prefix = "ocp.monitordb")
    public static class MonitorDbProperties {

        private String host;

        private String port;

        private String database;

        private String username;

        private String password;

        private String driverClassName;

        /**
         * The password is kept in plain text in the settings, so its decrypted form is the stored
         * value itself.
         */
        public String getDecryptPassword() {
            return password;
        }
    }

    /**
     * Every key under ocp.monitordb as a flat map ("hikari.jdbcUrl", "druid.maxActive", ...), so
     * the pool helpers can pick out the keys of their pool kind.
     */
    @Data
    @Component
    @ConfigurationProperties(prefix = "ocp")
    public static class MonitorDbExtraProperties {

        private Map<String, String> monitordb;
    }

    /**
     * Pool settings of the config-server datasource under ocp.config.server.datasource: a hikari
     * map of HikariConfig keys, and a druid map for the legacy Druid wrapper.
     */
    @Data
    @Component
    @ConfigurationProperties(prefix = "ocp.config.server.datasource")
    public static class ConfigServerDbProperties {

        private Map<String, String> hikari;

        private Map<String, String> druid;
    }
}
