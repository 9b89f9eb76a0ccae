/*
 * Builder-made cluster list query narrowed by strategy statuses, cluster names and schedule
 * statuses, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryBackupClusterParam {

    private List<ObBackupStrategyStatus> obBackupStrategyStatusList;
    private List<String> clusterNameList;
    private List<BackupScheduleStatus> statusList;
    private Pageable pageable;
}
