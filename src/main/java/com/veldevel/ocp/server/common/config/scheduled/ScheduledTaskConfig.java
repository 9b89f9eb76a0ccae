/*
 * Binds the "ocp.task.scheduled" properties into a thread-pool size and several maps of named task
 * schedules, one map per task category. Each ScheduledConf works out its own scheduling mode from
 * whichever of its fields are set. The ocpEnv field is filled from "ocp.env" rather than the
 * prefix, and getPerf reads it to decide whether perf schedules are exposed. OcpScheduled is a
 * method annotation kept at runtime that carries a single string value.
 */
package com.veldevel.ocp.server.common.config.scheduled;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "ocp.task.scheduled")
public class ScheduledTaskConfig {

    private static final Map<String, ScheduledConf> EMPTY_MAP = new HashMap<>(0);

    @Getter
    @Setter
    @Value("${ocp.env:private}")
    private String ocpEnv;

    @Getter
    @Setter
    private ThreadPoolConf pool;

    @Getter
    @Setter
    private Map<String, ScheduledConf> local;

    @Getter
    @Setter
    private Map<String, ScheduledConf> obCluster;

    @Getter
    @Setter
    private Map<String, ScheduledConf> obTenant;

    @Getter
    @Setter
    private Map<String, ScheduledConf> host;

    @Getter
    @Setter
    private Map<String, ScheduledConf> obproxy;

    @Getter
    @Setter
    private Map<String, ScheduledConf> binlog;

    @Getter
    @Setter
    private Map<String, ScheduledConf> alarm;

    @Getter
    @Setter
    private Map<String, ScheduledConf> precheck;

    /**
     * Only a setter is generated here, because the getter below is hand-written so that it can
     * depend on ocpEnv.
     */
    @Setter
    private Map<String, ScheduledConf> perf;

    // Perf tasks are not scheduled in the obcloud environment.
    public Map<String, ScheduledConf> getPerf() {
        // The literal is on the left, so a null ocpEnv is handled without error; the match is
        // case-sensitive, so "OBCLOUD" would still return the configured map.
        if ("obcloud".equals(this.ocpEnv)) {
            return EMPTY_MAP;
        }
        return this.perf;
    }

    public enum ScheduledType {
        FIX_DELAY,
        FIX_RATE,
        CRON,
        ILLEGAL
    }

    @Getter
    @Setter
    public static class ScheduledConf {
        private long initialDelay;
        private String cron;
        private long fixedDelay;
        private long fixedRate;
        /**
         * Unless configured otherwise, the unit is seconds.
         */
        private TimeUnit timeUnit = TimeUnit.SECONDS;
        /**
         * A task counts as enabled unless its config sets this to false.
         */
        private boolean enabled = true;

        /**
         * The checks run in priority order: a non-empty cron wins, then fixedDelay, then
         * fixedRate, and a value of zero or below counts as unset. For example, cron "" with
         * fixedDelay 0 and fixedRate 30 gives FIX_RATE, and all of them empty or zero gives
         * ILLEGAL.
         */
        public ScheduledType getType() {
            if (cron != null && !cron.isEmpty()) {
                return ScheduledType.CRON;
            } else if (fixedDelay > 0) {
                return ScheduledType.FIX_DELAY;
            } else if (fixedRate > 0) {
                return ScheduledType.FIX_RATE;
            } else {
                return ScheduledType.ILLEGAL;
            }
        }

        @Override
        public String toString() {
            return "ScheduledConf{initialDelay=" + initialDelay + ", cron='" + cron + "', fixedDelay=" + fixedDelay
                    + ", fixedRate=" + fixedRate + ", timeUnit=" + timeUnit + ", enabled=" + enabled + "}";
        }
    }

    @Getter
    @Setter
    public static class ThreadPoolConf {
        private int coreSize;
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OcpScheduled {
        String value() default "";
    }

    @Getter
    @Setter
    public static class LocalOcpConf {

        private ScheduledConf checkVpcConnect;
        private ScheduledConf ocpReplicationDaemon;
        private ScheduledConf checkOdpClient;
        private ScheduledConf collectOdpMetrics;
        private ScheduledConf refreshOcpConfig;
        private ScheduledConf cleanTaskLog;
        private ScheduledConf cleanTempLogFile;
        private ScheduledConf partitionDaemon;
        private ScheduledConf cleanTaskInstances;
    }
}
