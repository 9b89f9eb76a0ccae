package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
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

/**
 * The standby tenant operations that, in multi-cluster mode, may reach a tenant managed by another platform
 * (primaryOcpClusterId / standbyOcpClusterId / ocpClusterId in the params); same meaning as TenantStandbyService.
 * The default methods run on this platform's service (local), refusing peers' tenants.
 */
public interface McObTenantStandbyService {

    /** This platform's TenantStandbyService, when none of the platforms named is a peer. */
    TenantStandbyService local(Long... ocpClusterIds);

    default TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param) {
        return local(param.getPrimaryOcpClusterId()).createStandbyTenant(clusterId, param);
    }

    CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param);

    default TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param) {
        return local(param.getPrimaryOcpClusterId()).testBackupStorageConfig(clusterId, param);
    }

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

    default SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param) {
        return local(param.getStandbyOcpClusterId()).switchoverObTenantPreCheck(tenantId, param);
    }

    default TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        return local(param.getStandbyOcpClusterId()).switchoverObTenant(tenantId, param);
    }

    default List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId,
            BatchSwitchoverTenantParam param) {
        return local(standbyOcpClusterIds(param)).batchSwitchoverObTenantPreCheck(clusterId, param);
    }

    default List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param) {
        return local(standbyOcpClusterIds(param)).batchSwitchoverObTenant(clusterId, param);
    }

    private static Long[] standbyOcpClusterIds(BatchSwitchoverTenantParam param) {
        return param == null ? new Long[0] : param.getTenantParamList().stream()
                .map(SwitchoverObTenantParam::getStandbyOcpClusterId).toArray(Long[]::new);
    }

    default ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
            ModifyTenantLogRestoreSourceParam param) {
        return local(param.getPrimaryOcpClusterId()).modifyRestoreSourcePreCheck(tenantId, param);
    }

    default TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        return local(param.getPrimaryOcpClusterId()).modifyRestoreSource(tenantId, param);
    }

    default TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param) {
        return local().modifyRecoveryDelay(tenantId, param);
    }

    default TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param) {
        return local().modifyProtectionMode(tenantId, param);
    }
}
