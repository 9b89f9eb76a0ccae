/*
 * A host's latest repair: the items the agent answered for, each with its repaired flag.
 */
package com.veldevel.ocp.compute.checker.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class RepairSystemInfoReport {

    private Long hostId;
    private Long taskId;
    private List<SystemCheckItem> items;
    private OffsetDateTime createTime;
}
