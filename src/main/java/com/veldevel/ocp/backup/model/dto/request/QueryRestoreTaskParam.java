/*
 * Builder-made restore task query for a backup object, narrowed by time range, status texts,
 * backup and restore cluster names and a task id, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryRestoreTaskParam {

    private ObBackupObject obBackupObject;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private List<String> statusList;
    private Pageable pageable;
    private List<String> backupClusterNameList;
    private List<String> restoreClusterNameList;
    private Long taskId;
}
