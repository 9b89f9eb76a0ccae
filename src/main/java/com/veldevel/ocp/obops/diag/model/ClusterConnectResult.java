/*
 * Reports the outcome of a connection check: one Target per tenant and one per server, each with a
 * name, whether it connected and, on failure, the error message.
 */
package com.veldevel.ocp.obops.diag.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class ClusterConnectResult {

    private List<Target> tenants;

    private List<Target> servers;

    @Data
    @AllArgsConstructor
    public static class Target {

        private String name;

        private boolean connected;

        private String errorMessage;
    }
}
