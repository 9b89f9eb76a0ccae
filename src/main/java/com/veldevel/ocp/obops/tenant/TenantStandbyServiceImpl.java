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

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * TenantStandbyService on this platform's clusters and metadb.
 */
@Slf4j
@Service
public class TenantStandbyServiceImpl implements TenantStandbyService {

    @Override
    public TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<TenantInfo> getStandbyRelationTopo(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<TenantInfo> listSiblingTenants(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<TenantInfo> listRelationTenants(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<TenantInfo> listAllRelationTenants(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void suspendLogTransport(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void startLogTransport(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId, BatchSwitchoverTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObTenantPreCheckResult failoverObTenantPreCheck(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance failoverObTenant(Long tenantId, FailoverTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<TaskInstance> batchFailoverObTenant(BatchFailoverTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObTenantPreCheckResult disconnectStandbyTenantPreCheck(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance disconnectStandbyTenant(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfig) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param) {
        throw new UnsupportedOperationException("not yet");
    }
}
