/*
 * Declares the multi-cluster standby-tenant operations. Operations whose tenants may live on a
 * peer platform are abstract. The default methods either delegate straight to the single-platform
 * service returned by local() or are built from the abstract ones. Batch switchover is composed
 * from the per-tenant pre-check and switchover, so an implementation only has to supply those two
 * for batches to work.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.StartLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SuspendLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;

import java.util.List;

public interface McObTenantStandbyService {

    /**
     * The single-platform service. Every default method that uses it runs on this platform,
     * whichever platform holds the tenant.
     */
    TenantStandbyService local();

    TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param);

    CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param);

    TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param);

    default TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param) {
        return local().testLogBackupStorageConfig(tenantId, param);
    }

    default List<TenantInfo> getStandbyRelationTopo(Long tenantId) {
        return local().getStandbyRelationTopo(tenantId);
    }

    default List<TenantInfo> listSiblingTenants(Long tenantId) {
        return local().listSiblingTenants(tenantId);
    }

    void suspendLogTransport(SuspendLogTransportParam param);

    void startLogTransport(StartLogTransportParam param);

    SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param);

    TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param);

    default List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId,
            BatchSwitchoverTenantParam param) {
        // A null param gives an empty list. Otherwise there is one result per tenant param, in
        // list order, each checked with that param's primary tenant id as the tenant id; clusterId
        // is not passed on.
        return param == null ? List.of() : param.getTenantParamList().stream()
                .map(p -> switchoverObTenantPreCheck(p.getPrimaryTenantId(), p)).toList();
    }

    default List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param) {
        // Every pre-check runs before any switchover, and each result must have passed, with its
        // failed reasons as the message otherwise. One failing tenant therefore stops the batch
        // before a single task is submitted.
        batchSwitchoverObTenantPreCheck(clusterId, param).forEach(r -> ExceptionUtils.illegalArgs(r.isPassed(),
                r.getFailedReasons().toString()));
        // One task per tenant param, in list order, each submitted through switchoverObTenant with
        // the primary tenant id.
        return param.getTenantParamList().stream().map(p -> switchoverObTenant(p.getPrimaryTenantId(), p)).toList();
    }

    ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
            ModifyTenantLogRestoreSourceParam param);

    TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param);

    default TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param) {
        return local().modifyRecoveryDelay(tenantId, param);
    }

    default TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param) {
        return local().modifyProtectionMode(tenantId, param);
    }
}
