/*
 * Builder-made query of expired-data clean tasks for a backup object, narrowed by time range and a
 * cluster name pattern, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryCleanExpirationDataTaskParam {

    private ObBackupObject obBackupObject;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String clusterNameLike;
    private Pageable pageable;
}
