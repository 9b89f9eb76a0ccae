/*
 * Reads secondary backup task records from the metadb through a single repository search and
 * copies each entity into the caller's response type. The data and log listings differ only in the
 * data type and the task class, and the log listing passes no backup set id.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSecondaryTaskRepository;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Lists the secondary backup tasks (copies of backup sets and logs to a second storage) the metadb records. */
@Service
public class PhysicalSecondaryBackupServiceImpl {

    @Autowired
    private BackupSecondaryTaskRepository repository;

    public Page<DataSecondaryBackupTask> listDataSecondaryBackupTasks(QueryDataSecondaryBackupTaskParam param) {
        return tasks(ObDataType.DATA, param.getObBackupObject(), param.getBackupSetId(), param.getStartTime(),
                param.getEndTime(), param.getClusterNameLike(), param.getStatusList(), param.getPageable(),
                DataSecondaryBackupTask.class);
    }

    public Page<LogSecondaryBackupTask> listLogSecondaryBackupTasks(QueryLogSecondaryBackupTaskParam param) {
        // Log tasks have no backup set, so its filter is passed as null.
        return tasks(ObDataType.LOG, param.getObBackupObject(), null, param.getStartTime(), param.getEndTime(),
                param.getClusterNameLike(), param.getStatusList(), param.getPageable(), LogSecondaryBackupTask.class);
    }

    /** The recorded tasks of the type as the task class, each filter applying unless null (or no statuses). */
    private <T> Page<T> tasks(ObDataType type, ObBackupObject object, Long setId, OffsetDateTime start,
            OffsetDateTime end, String nameLike, List<? extends Enum<?>> statuses, Pageable pageable, Class<T> task) {
        // A null backup object drops both the cluster and the tenant filter; null or empty
        // statuses become null, and the others are passed by enum name.
        return repository.search(type, object == null ? null : object.getClusterId(), object == null ? null
                : object.getTenantId(), setId, start, end, nameLike, statuses == null || statuses.isEmpty() ? null
                        : statuses.stream().map(Enum::name).toList(), pageable).map(e -> {
                            // Each task is created through its no-arg constructor and filled with
                            // copyProperties, which copies only properties of assignable types.
                            T t = BeanUtils.instantiateClass(task);
                            BeanUtils.copyProperties(e, t);
                            // Status is set again through a BeanWrapper, which can convert the
                            // entity's value to the task's status type where copyProperties would
                            // skip it.
                            new BeanWrapperImpl(t).setPropertyValue("status", e.getStatus());
                            return t;
                        });
    }
}
