/*
 * Reads and changes optimizer statistics in a tenant, with the tenant id as the first argument of
 * every method. The reads cover overview counts, preferences, modification counts, and paged lists
 * of tables, partitions and gathering tasks. They also cover the gathering windows and the schema
 * owners. The writes start manual gathering, lock or unlock statistics, set preferences, and
 * change, enable or disable windows. They can also cancel a running task.
 */
package com.veldevel.ocp.stats.gather;

import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherPartition;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherUpdateInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.stats.gather.model.AutoStatsGatherAttribute;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;
import com.veldevel.ocp.stats.gather.params.UpdateStatsGatherPrefsParam;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Optimizer statistics of a tenant's tables. */
public interface StatsGatherService {

    StatsGatherOverview getStatsGatherOverview(Long tenantId);

    List<StatsGatherPrefsParameter> getStatsGatherPrefs(Long tenantId);

    /**
     * Tables ranked by their number of inserts, updates and deletes, at most limit of them.
     */
    List<StatsGatherUpdateInfo> getStatsGatherTableUpdateInfo(Long tenantId, Integer limit);

    Page<StatsGatherTable> getStatsGatherTables(Long tenantId, String owner, String tableName, Pageable pageable);

    Page<StatsGatherPartition> getStatsGatherTablePartitionInfo(Long tenantId, String owner, String tableName,
            String partitionName, Pageable pageable);

    /**
     * A null status list applies no status filter.
     */
    Page<StatsGatherTaskInfo> getStatsGatherTaskInfo(Long tenantId, StatsGatherTaskType type,
            List<StatsGatherTaskStatus> status, Pageable pageable);

    List<AutoStatsGatherAttribute> getAutoStatsGatherAttributes(Long tenantId);

    void startManualStatsGatherTask(Long tenantId, StartManualStatsGatherTaskParam param);

    void lockStatsGather(Long tenantId, String owner, String tableName, String partitionName);

    void unlockStatsGather(Long tenantId, String owner, String tableName, String partitionName);

    void updateStatsGatherPrefs(Long tenantId, UpdateStatsGatherPrefsParam param);

    /**
     * Either duration or nextDate may be null to leave that attribute unchanged.
     */
    void updateAutoStatsGatherAttributes(Long tenantId, String windowName, Long duration, OffsetDateTime nextDate);

    void cancelAutoStatsGatherAttributes(Long tenantId, String taskId);

    void enableAutoStatsGather(Long tenantId, String windowName);

    void disableAutoStatsGather(Long tenantId, String windowName);

    List<String> getTenantStatsGatherSubLevelNames(Long tenantId);
}
