package com.veldevel.ocp.perf.sql.diag.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** A snapshot taken: its id serves as the task id to ask for it again. */
@Data
public class GenerateSnapshotTaskInfo {

    private Long taskId;
    private Long snapshotId;
    private OffsetDateTime snapshotTime;
    private int statCount;
}
