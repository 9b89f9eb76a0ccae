package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.model.*;
import com.veldevel.ocp.obops.tenant.param.*;

import java.util.List;

/** TenantStandbyService's operations on tenants another platform may manage (the params' OCP cluster ids). */
public interface McObTenantStandbyService {

    TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param);

    CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param);

    TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param);

    TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param);

    List<TenantInfo> getStandbyRelationTopo(Long tenantId);

    List<TenantInfo> listSiblingTenants(Long tenantId);

    void suspendLogTransport(SuspendLogTransportParam param);

    void startLogTransport(StartLogTransportParam param);

    SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param);

    TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param);

    List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId, BatchSwitchoverTenantParam param);

    List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param);

    ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
            ModifyTenantLogRestoreSourceParam param);

    TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param);

    TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param);

    TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param);
}
