package com.veldevel.ocp.obops.diag.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Whether the platform can sign in to each tenant of a cluster and to each of its servers.
 */
@Data
public class ClusterConnectResult {

    private List<Target> tenants;

    private List<Target> servers;

    /**
     * A tenant (by name) or a server ("ip:sqlPort"): connected, or the error.
     */
    @Data
    @AllArgsConstructor
    public static class Target {

        private String name;

        private boolean connected;

        private String errorMessage;
    }
}
