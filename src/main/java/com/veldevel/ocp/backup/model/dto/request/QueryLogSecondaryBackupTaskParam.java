/*
 * Builder-made secondary log backup query for a backup object, narrowed by time range, cluster
 * name pattern and secondary log backup statuses, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryLogSecondaryBackupTaskParam {

    private ObBackupObject obBackupObject;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String clusterNameLike;
    private List<LogSecondaryBackupStatus> statusList;
    private Pageable pageable;
}
