package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.ParseObBackupInfoParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Runs backups and restores on the clusters and lists their tasks.
 */
@Slf4j
@Service
public class ProxyBackupServiceImpl {

    public void applyStrategy(ObBackupObject backupObject, ObBackupServiceStorageConfig storageConfig) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse startLogBackup(ObBackupObject backupObject) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse stopLogBackup(ObBackupObject backupObject) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse suspendLogBackup(ObBackupObject backupObject) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse resumeLogBackup(ObBackupObject backupObject) {
        throw new UnsupportedOperationException("not yet");
    }

    public DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public BackupCommonResponse backupNow(BackupNowParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public ObBackupAbility getObBackupAbility(ObBackupObject backupObject) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(QueryDataBackupTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            QueryCleanExpirationDataTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public ObStorageTrend queryAllClustersStorageTrend(OffsetDateTime startTime, OffsetDateTime endTime,
            Pageable pageable) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<ObClusterBackupInfo> parseObBackupInfo(ParseObBackupInfoParam param, QueryTimeScope timeScope) {
        throw new UnsupportedOperationException("not yet");
    }

    public RestoreTenantInfo restore(RestoreTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<ObRestorePreviewItem> restorePreview(RestoreTenantParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public void addRestoreSources(long restoreClusterId, List<String> restoreSources) {
        throw new UnsupportedOperationException("not yet");
    }

    public void clearRestoreSource(long restoreClusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    public void cancelRestoreTask(ObBackupObject backupObject, Long taskId) {
        throw new UnsupportedOperationException("not yet");
    }
}
