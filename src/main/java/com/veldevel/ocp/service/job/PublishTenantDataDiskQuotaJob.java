/*
 * For each cluster, joins units to their tenant, resource pool and unit config to give one row per
 * tenant unit server with that config's DATA_DISK_SIZE. Unit configs without a data disk size are
 * left out, so no row is published for them.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.job.shard.ClusterJobs;

import java.util.List;

/** Publishes each tenant unit's DATA_DISK_SIZE as the sample ob_tenant_data_disk_quota_bytes. */
public class PublishTenantDataDiskQuotaJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        ClusterJobs.collectEachCluster("tenant data disk quota", clusters, "SELECT t.TENANT_NAME TENANT, u.SVR_IP, "
                + "c.DATA_DISK_SIZE QUOTA_BYTES FROM DBA_OB_UNITS u JOIN DBA_OB_TENANTS t ON t.TENANT_ID = u.TENANT_ID "
                + "JOIN DBA_OB_RESOURCE_POOLS p ON p.RESOURCE_POOL_ID = u.RESOURCE_POOL_ID JOIN DBA_OB_UNIT_CONFIGS c "
                + "ON c.UNIT_CONFIG_ID = p.UNIT_CONFIG_ID WHERE c.DATA_DISK_SIZE IS NOT NULL",
                "ob_tenant_data_disk_");
    }
}
