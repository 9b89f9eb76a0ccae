/*
 * Builder-made data backup task query for a backup object, narrowed by backup set id, time range,
 * cluster name pattern and task statuses, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryDataBackupTaskParam {

    private ObBackupObject obBackupObject;
    private Long backupSetId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String clusterNameLike;
    private List<DataBackupTaskStatus> statusList;
    private Pageable pageable;
}
