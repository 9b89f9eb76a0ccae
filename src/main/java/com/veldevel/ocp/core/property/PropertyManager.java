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
 * Refresh-scoped: the bean is rebuilt after a settings refresh, so holders should read values
 * through it rather than copy them.
 */
@Getter
@RefreshScope
@Component("propertyManager")
public class PropertyManager {

    @Value("${ocp.iam.login.client-address-whitelist:}")
    private List<String> clientAddressWhiteList;

    /** Days a password stays valid; 0: forever. */
    @Value("${ocp.iam.password.expire-days:0}")
    private int passwordExpireDays;

    @Value("${ocp.network.vpc.mode.enabled:false}")
    private boolean vpcModeEnabled;

    @Value("${ocp.network.vpc.ic-host.address:}")
    private String icHostAddress;

    @Value("${ocp.network.vpc.ic-host.socks-port:1080}")
    private Integer icSocksPort;

    @Value("${ocp.meta.cluster.name:}")
    private String ocpMetaClusterName;

    /** Whether the log analysis (OpenSearch) runs beside the server. */
    @Value("${ocp.analyze.enabled:false}")
    private boolean analyzeEnabled;

    @Value("${ocp.monitor.collect.interval.seconds:15}")
    private int metricCollectSecondInterval;

    @Value("${ocp.analyze.es.client-addresses:}")
    private String[] esClientAddresses;

    @Value("${ocp.analyze.es.exporter-port:9114}")
    private Integer esExporterPort;

    /**
     * Nested placeholder: without the setting, logs go under the user's home, e.g.
     * /home/ocp/logs/ocp/task.
     */
    @Value("${ocp.task.subtask-log.path:${user.home}/logs/ocp/task}")
    private String subtaskLogPath;

    @Value("${ocp.perf.snapshot.generate-immediate.concurrency:4}")
    private int generateImmediateSnapshotConcurrency;

    @Value("${ocp.inspection.report.cleanup.enabled:true}")
    private Boolean inspectionReportCleanupEnabled;

    @Value("${ocp.inspection.report.expired-days:30}")
    private Integer inspectionReportExpiredDays;

    /**
     * The nested classes are separate beans bound from their prefixes; they are not refresh-scoped
     * like PropertyManager.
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

        /** The password is kept in plain text in the settings, so its decrypted form is the stored value itself. */
        public String getDecryptPassword() {
            return password;
        }
    }

    /** Every key under ocp.monitordb as a flat map, so the pool helpers can pick the keys of their kind. */
    @Data
    @Component
    @ConfigurationProperties(prefix = "ocp")
    public static class MonitorDbExtraProperties {

        /**
         * Keys keep the rest of the path, e.g. ocp.monitordb.hikari.maximum-pool-size binds as
         * hikari.maximum-pool-size.
         */
        private Map<String, String> monitordb;
    }

    /** Pool settings of the config-server datasource: a hikari map, and a druid map for the legacy wrapper. */
    @Data
    @Component
    @ConfigurationProperties(prefix = "ocp.config.server.datasource")
    public static class ConfigServerDbProperties {

        private Map<String, String> hikari;

        private Map<String, String> druid;
    }
}
