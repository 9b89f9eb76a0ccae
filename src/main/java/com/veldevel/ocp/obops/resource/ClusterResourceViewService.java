/*
 * Declares two views of a cluster's resources, units by server and replicas by tenant and zone,
 * each narrowed by lists of tenants, host types, regions and zones.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.obops.resource.model.ClusterReplicaView;
import com.veldevel.ocp.obops.resource.model.ClusterUnitView;

import java.util.List;

public interface ClusterResourceViewService {

    ClusterUnitView getClusterUnitView(Long clusterId, List<String> tenantList, List<String> hostTypeList,
            List<String> regionList, List<String> zoneList);

    ClusterReplicaView getClusterReplicaView(Long clusterId, List<String> tenantList, List<String> hostTypeList,
            List<String> regionList, List<String> zoneList);
}
