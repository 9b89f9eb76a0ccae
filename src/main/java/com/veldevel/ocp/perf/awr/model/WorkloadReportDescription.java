/*
 * The report's fields without its JSON and HTML bodies: cluster, name, bounding snapshots and
 * times, and creation time.
 */
package com.veldevel.ocp.perf.awr.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class WorkloadReportDescription {

    private Long id;
    private Long clusterId;
    private String name;
    private Long startSnapshotId;
    private Long endSnapshotId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private OffsetDateTime createTime;
}
