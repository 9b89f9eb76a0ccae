package com.veldevel.ocp.backup.internal.facadeimpl.logical.agent;

import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.DefaultConfigTemplate;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAgentOpsResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Manages backup agent services on hosts and runs logical backups and restores through them.
 */
@Slf4j
@Service
public class BackupAgentManager {

    public List<BackupHost> getAvailableBackupHostList(AgentType agentType, Pageable pageable) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<String> getAgentRpmList(Long serviceId, Pageable pageable) {
        throw new UnsupportedOperationException("not yet");
    }

    public DefaultConfigTemplate getDefaultConfigTemplate() {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> installBackupRestoreAgentService(BackupRestoreAgentServiceConfigParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<BackupRestoreAgentServiceInfo> listBackupRestoreAgentServices(List<AgentType> agentTypeList,
            List<AgentServiceStatus> agentServiceStatusList) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupRestoreAgentServiceInfo getBackupRestoreAgentService(long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> addBackupRestoreMachines(long id, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> upgradeBackupRestoreAgentService(long id, String rpmVersion) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupAgentOpsResponse updateBackupRestoreAgentServiceConfig(long id,
            BackupRestoreAgentServiceConfigParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupAgentOpsResponse deleteBackupRestoreAgentService(long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> startBackupRestoreAgentService(long id, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> stopBackupRestoreAgentService(long id, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> uninstallBackupRestoreAgentService(long id, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<TaskInstance> restartBackupRestoreAgentService(long id, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    public Long startLogicalBackup(ObBackupObject backupObject, ObBackupStorageBaseInfo storage) {
        throw new UnsupportedOperationException("not yet");
    }

    public Long startLogicalRestore(ObBackupStorageBaseInfo storage, String sourceTenantName, Long targetTenantId) {
        throw new UnsupportedOperationException("not yet");
    }
}
