/*
 * Deletes the cluster's metadb data: first the child rows (tenants, servers, zones and the tag
 * links of its resource type), then the cluster row. Finally it passes null as the password of sys
 * users root and proxyro under the cluster's name.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceRepository;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Forgets the cluster: its metadb rows and the root and proxyro passwords kept for it. */
@Component
public class ForgetClusterSubtask extends ClusterSubtask {

    @Autowired
    private ObZoneRepository zoneRepository;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private TagResourceRepository tagResourceRepository;

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        tenantRepository.deleteAll(tenantRepository.findByObClusterId(cluster.getId()));
        // Servers come through servers(), so serverIds or zoneName in the context narrow which
        // server rows are deleted.
        serverRepository.deleteAll(servers(context));
        zoneRepository.deleteAll(clusterDaoManager.listZones(cluster.getId()));
        tagResourceRepository.deleteAll(tagResourceRepository.findByResourceTypeAndResourceIdIn(
                ClusterServiceImpl.TAG_RESOURCE_TYPE, List.of(cluster.getId())));
        clusterRepository.delete(cluster);
        // The entity still holds its name after its row is deleted, so the password and log calls
        // can use it.
        credentialService.saveObPassword(cluster.getName(), "sys", "root", null);
        credentialService.saveObPassword(cluster.getName(), "sys", "proxyro", null);
        context.log("cluster {} forgotten", cluster.getName());
    }
}
