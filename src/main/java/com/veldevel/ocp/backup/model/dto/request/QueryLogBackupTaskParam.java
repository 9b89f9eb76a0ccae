/*
 * Builder-made log backup task query for a backup object, narrowed by time range, cluster name
 * pattern and log backup task statuses, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryLogBackupTaskParam {

    private ObBackupObject obBackupObject;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String clusterNameLike;
    private List<LogBackupTaskStatus> statusList;
    private Pageable pageable;
}
