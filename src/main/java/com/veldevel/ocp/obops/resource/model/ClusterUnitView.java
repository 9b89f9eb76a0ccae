/*
 * Groups units under the servers they sit on. Server extends ServerResourceStats, so each server
 * carries its capacity, assignment and percentages beside its list of units.
 */
package com.veldevel.ocp.obops.resource.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/** The cluster's servers, each with its units and its assigned against total resources. */
@Data
@AllArgsConstructor
public class ClusterUnitView {

    private Long clusterId;

    private List<Server> servers;

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Server extends ServerResourceStats {

        /**
         * Names of the thresholds this server is over; filled by the code that builds the view.
         */
        private List<String> overThresholds;

        private List<Unit> units;
    }

    @Data
    public static class Unit {

        private Long unitId;

        private Long obTenantId;

        private String tenantName;

        private String zone;

        private String ip;

        private Integer port;

        private String status;

        private String unitConfigName;

        private Double minCpu;

        private Double maxCpu;

        /**
         * Memory and log disk are in bytes; the CPU values are cores.
         */
        private Long memorySizeBytes;

        private Long logDiskSizeBytes;
    }
}
