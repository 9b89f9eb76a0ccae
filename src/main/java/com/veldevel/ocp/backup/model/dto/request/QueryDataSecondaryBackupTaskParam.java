/*
 * Builder-made secondary data backup query for a backup object, narrowed by backup set id, time
 * range, cluster name pattern and secondary backup statuses, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryDataSecondaryBackupTaskParam {

    private ObBackupObject obBackupObject;
    private Long backupSetId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String clusterNameLike;
    private List<DataSecondaryBackupStatus> statusList;
    private Pageable pageable;
}
