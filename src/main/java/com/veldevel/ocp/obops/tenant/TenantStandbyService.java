/*
 * Declares the standby-tenant operations. These cover creating a standby from a primary's backups,
 * reading primary/standby links across all managed clusters, switchover, failover, disconnect, log
 * transport and log backup, and changing a standby's restore source, recovery delay and protection
 * mode. Operations that return a TaskInstance do their work later as a task. Each pre-check
 * returns a result listing failed reasons and changes nothing.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.BatchFailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.FailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;

import java.util.List;

/** Standby tenants of this platform's clusters. */
public interface TenantStandbyService {

    /**
     * clusterId names the cluster the standby is restored into; the primary comes from the param.
     */
    TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param);

    /**
     * Read-only: reports whether the param's primary tenant currently holds the primary role and
     * is not switching over.
     */
    CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param);

    TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param);

    TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param);

    /**
     * Returns the whole chain the tenant belongs to, starting at its topmost primary, then the
     * standbys level by level.
     */
    List<TenantInfo> getStandbyRelationTopo(Long tenantId);

    /**
     * Tenants following the same primary as the given one, excluding it; empty when it has no
     * primary.
     */
    List<TenantInfo> listSiblingTenants(Long tenantId);

    List<TenantInfo> listRelationTenants(Long tenantId);

    List<TenantInfo> listAllRelationTenants(Long clusterId);

    /**
     * Both this and startLogTransport act at once on the standby's recovery, not as tasks.
     */
    void suspendLogTransport(Long tenantId);

    void startLogTransport(Long tenantId);

    /**
     * tenantId is the current primary; the param names the standby to promote.
     */
    SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param);

    TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param);

    List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId, BatchSwitchoverTenantParam param);

    List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param);

    ObTenantPreCheckResult failoverObTenantPreCheck(Long tenantId);

    TaskInstance failoverObTenant(Long tenantId, FailoverTenantParam param);

    List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(Long clusterId);

    /**
     * Submits failovers with no pre-check and no log backup.
     */
    List<TaskInstance> batchFailoverObTenant(BatchFailoverTenantParam param);

    ObTenantPreCheckResult disconnectStandbyTenantPreCheck(Long tenantId);

    TaskInstance disconnectStandbyTenant(Long tenantId);

    TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfig);

    /**
     * tenantId is the standby; the param names the primary it should follow from now on.
     */
    ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
            ModifyTenantLogRestoreSourceParam param);

    TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param);

    /**
     * The delay in the param is in seconds.
     */
    TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param);

    TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param);
}
