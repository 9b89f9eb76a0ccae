/*
 * Lombok data holder for one expired-data clean job: cluster, tenant name, job id, status text and
 * start and end.
 */
package com.veldevel.ocp.backup.model.dto;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ObClusterExpirationDataCleanTask {

    private Long clusterId;
    private String clusterName;
    private String tenantName;
    private Long jobId;
    private String status;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
