package com.veldevel.ocp.backup.internal.facadeimpl.global;

import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.dto.ClusterBackupBaseInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupClusterParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupOverview;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Backup views over all clusters: coverage, backup tenants, restore drills and the overview.
 */
@Slf4j
@Service
public class GlobalBackupServiceImpl {

    public Page<ClusterBackupInfo> listObClusters(QueryBackupClusterParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<ClusterBackupBaseInfo> listObClustersByBackupStatus(List<ObBackupStrategyStatus> backupStatusList) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<ObBackupTenant> listBackupTenants(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse createSamplingInspectStrategy(ObSamplingInspectStrategyParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse updateSamplingInspectStrategy(long id, ObSamplingInspectStrategyParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public void removeSamplingInspectStrategy(long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public OcpBackupSamplingInspectConfig getSamplingInspectStrategyById(long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<OcpBackupSamplingInspectConfig> listSamplingInspectStrategies(OffsetDateTime startTime,
            OffsetDateTime endTime) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse startSamplingInspectStrategy(long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse stopSamplingInspectStrategy(long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupOverview getOverview() {
        throw new UnsupportedOperationException("not yet");
    }
}
