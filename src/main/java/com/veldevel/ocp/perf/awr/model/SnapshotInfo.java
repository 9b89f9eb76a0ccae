/*
 * A snapshot's id and the time it was taken, as a Lombok bean.
 */
package com.veldevel.ocp.perf.awr.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class SnapshotInfo {

    private Long snapshotId;
    private OffsetDateTime snapshotTime;
}
