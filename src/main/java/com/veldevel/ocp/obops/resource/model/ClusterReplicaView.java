package com.veldevel.ocp.obops.resource.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The cluster's tenants, each with its units (its replicas) by zone. */
@Data
@AllArgsConstructor
public class ClusterReplicaView {

    private Long clusterId;

    private List<Tenant> tenants;

    @Data
    @AllArgsConstructor
    public static class Tenant {

        private Long obTenantId;

        private String tenantName;

        /**
         * Keyed by zone name; each list holds this tenant's units in that zone.
         */
        private Map<String, List<ClusterUnitView.Unit>> unitsByZone;
    }
}
