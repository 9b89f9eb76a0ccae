package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSecondaryTaskEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSecondaryTaskRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

/**
 * Lists the secondary backup tasks (copies of backup sets and of archived logs to a second storage) recorded in
 * the metadb, filtered and paged by the query. Nothing in this program starts secondary backups yet, so the lists
 * hold only what is recorded there.
 */
@Service
public class PhysicalSecondaryBackupServiceImpl {

    @Autowired
    private BackupSecondaryTaskRepository repository;

    public Page<DataSecondaryBackupTask> listDataSecondaryBackupTasks(QueryDataSecondaryBackupTaskParam param) {
        Optional<ObBackupObject> object = Optional.ofNullable(param.getObBackupObject());
        return repository.search(ObDataType.DATA, object.map(ObBackupObject::getClusterId).orElse(null),
                object.map(ObBackupObject::getTenantId).orElse(null), param.getBackupSetId(), param.getStartTime(),
                param.getEndTime(), param.getClusterNameLike(), names(param.getStatusList()), param.getPageable())
                .map(entity -> {
                    DataSecondaryBackupTask task = copy(entity, new DataSecondaryBackupTask());
                    task.setStatus(DataSecondaryBackupStatus.valueOf(entity.getStatus()));
                    return task;
                });
    }

    public Page<LogSecondaryBackupTask> listLogSecondaryBackupTasks(QueryLogSecondaryBackupTaskParam param) {
        Optional<ObBackupObject> object = Optional.ofNullable(param.getObBackupObject());
        return repository.search(ObDataType.LOG, object.map(ObBackupObject::getClusterId).orElse(null),
                object.map(ObBackupObject::getTenantId).orElse(null), null, param.getStartTime(), param.getEndTime(),
                param.getClusterNameLike(), names(param.getStatusList()), param.getPageable()).map(entity -> {
                    LogSecondaryBackupTask task = copy(entity, new LogSecondaryBackupTask());
                    task.setStatus(LogSecondaryBackupStatus.valueOf(entity.getStatus()));
                    return task;
                });
    }

    /** The states' names; null (no filter) for none. */
    private static List<String> names(List<? extends Enum<?>> statuses) {
        return statuses == null || statuses.isEmpty() ? null : statuses.stream().map(Enum::name).toList();
    }

    private static <T> T copy(BackupSecondaryTaskEntity entity, T task) {
        BeanUtils.copyProperties(entity, task);
        return task;
    }
}
