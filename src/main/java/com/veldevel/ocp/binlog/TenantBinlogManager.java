/*
 * Reads and changes a tenant's binlog service using only its binlog instance rows, where any row
 * at all means the service is active. The read assembles a summary from those rows. Activation
 * adds instances on a chosen binlog cluster, deactivation deletes all of them, and modification
 * adds instances or deletes non-master ones to reach a replica count; every change is submitted
 * through the instance service. The pre-check collects every failing condition and returns them,
 * instead of throwing at the first.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.internal.BinlogClusterServiceImpl;
import com.veldevel.ocp.binlog.internal.BinlogInstanceServiceImpl;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.binlog.request.ActivateTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.ActiveBinlogPreCheckRequest;
import com.veldevel.ocp.binlog.request.ModifyTenantBinlogServiceRequest;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** A tenant's binlog service: its instances, all in one binlog cluster. */
@Service
@RequiredArgsConstructor
public class TenantBinlogManager {

    private final BinlogInstanceServiceImpl instanceService;
    private final BinlogClusterServiceImpl clusterService;
    private final BinlogInstanceRepository instanceRepository;
    private final ObTenantRepository tenantRepository;

    /**
     * For a tenant without binlog, instances is empty, active is false, replicaNum is 0, and the
     * cluster id and name stay null; otherwise the cluster fields come from the first instance.
     */
    public TenantBinlogService getTenantBinlogService(Long tenantId) {
        TenantBinlogService service = new TenantBinlogService();
        service.setObTenantId(tenantId);
        service.setObTenantName(tenantRepository.nullSafeGet(tenantId).getName());
        var instances = instanceRepository.findByObTenantId(tenantId).stream().map(instanceService::toModel).toList();
        service.setInstances(instances);
        service.setActive(!instances.isEmpty());
        service.setReplicaNum(instances.size());
        if (!instances.isEmpty()) {
            service.setBinlogClusterId(instances.get(0).getClusterId());
            service.setBinlogClusterName(instances.get(0).getClusterName());
        }
        return service;
    }

    /** Adds the replicas on the binlog cluster (which checks the cluster and the tenant). */
    public TaskInstance activateTenantBinlogService(Long tenantId, ActivateTenantBinlogServiceRequest request) {
        // The guard passes only when the tenant has no instance rows yet, so a second activation
        // fails here instead of adding more replicas.
        ExceptionUtils.illegalArgs(instanceRepository.findByObTenantId(tenantId).isEmpty(),
                "binlog service active already");
        return instanceService.addBinlogInstances(request.getBinlogClusterId(), tenantId, request.getReplicaNum());
    }

    public TaskInstance deactivateTenantBinlogService(Long tenantId) {
        // This fails for a tenant without instances; every instance name goes into one delete
        // submission, addressed to the first instance's cluster id.
        var instances = active(tenantId);
        return instanceService.submit(instances.get(0).getClusterId(), "delete", instances.stream()
                .map(BinlogInstanceEntity::getName).toList());
    }

    /** Adds replicas, or deletes non-master ones, to reach the count. */
    public TaskInstance modifyTenantBinlogService(Long tenantId, ModifyTenantBinlogServiceRequest request) {
        var instances = active(tenantId);
        // more is the signed gap between the requested and current counts. A request of 3 against
        // 5 instances gives -2, which deletes two non-master instances; a request of 4 against 2
        // gives 2, which adds two instances.
        int more = request.getReplicaNum() - instances.size();
        // A request equal to the current count is rejected rather than treated as a no-op.
        ExceptionUtils.illegalArgs(more != 0, "replicaNum unchanged");
        Long clusterId = instances.get(0).getClusterId();
        // Deletion takes the first -more instances whose master flag is false, in the repository's
        // row order; if fewer non-master instances exist, the list holds only those.
        return more > 0 ? instanceService.addBinlogInstances(clusterId, tenantId, more)
                : instanceService.submit(clusterId, "delete", instances.stream().filter(i -> !i.getMaster())
                        .limit(-more).map(BinlogInstanceEntity::getName).toList());
    }

    /**
     * The tenant and cluster lookups run before any check; the three checks are independent, so
     * every failing one adds its own reason.
     */
    public ActiveBinlogPreCheckResult activeTenantBinlogServicePreCheck(Long tenantId,
            ActiveBinlogPreCheckRequest request) {
        var tenant = tenantRepository.nullSafeGet(tenantId);
        var cluster = clusterService.nullSafeGet(request.getBinlogClusterId());
        List<String> reasons = new ArrayList<>();
        if (tenant.getMode() != TenantMode.MYSQL) {
            reasons.add("tenant not of MySQL mode");
        }
        if (!instanceRepository.findByObTenantId(tenantId).isEmpty()) {
            reasons.add("binlog service active already");
        }
        // Any status other than RUNNING fails the check, and the reason names both the cluster and
        // its current status.
        if (cluster.getStatus() != BinlogClusterStatus.RUNNING) {
            reasons.add("binlog cluster " + cluster.getName() + " is " + cluster.getStatus());
        }
        ActiveBinlogPreCheckResult result = new ActiveBinlogPreCheckResult();
        result.setPassed(reasons.isEmpty());
        result.setFailedReasons(reasons);
        return result;
    }

    /**
     * Returns the tenant's instance rows and refuses a tenant that has none, so callers can read
     * get(0) for the cluster id.
     */
    private List<BinlogInstanceEntity> active(Long tenantId) {
        List<BinlogInstanceEntity> instances = instanceRepository.findByObTenantId(tenantId);
        ExceptionUtils.illegalArgs(!instances.isEmpty(), "no binlog service of tenant " + tenantId);
        return instances;
    }
}
