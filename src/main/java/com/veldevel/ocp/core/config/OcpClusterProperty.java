package com.veldevel.ocp.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Settings of the OCP cluster this server belongs to: multi-cluster switch, id, peers and metadb. */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "ocp.multi-cluster")
public class OcpClusterProperty {

    @Value("${ocp.multi-cluster.enabled:false}")
    private boolean multiClusterModeEnabled;

    /**
     * 1 unless configured.
     */
    private Long id = 1L;

    /**
     * An empty list unless peers are configured.
     */
    private List<Peer> peers = new ArrayList<>();

    /** Another platform: its id and how to reach its metadb. */
    @Data
    public static class Peer {

        private Long id;

        private String jdbcUrl;

        private String username;

        private String password;
    }

    @Data
    @Component
    @ConfigurationProperties(prefix = "ocp.metadb")
    public static class MetaDbProperties {

        /**
         * Free-form Hikari settings, keyed by name.
         */
        private Map<String, String> hikari;

        private String host;

        private String port;

        private String database;

        private String username;

        private String password;

        private String driverClassName;
    }
}
