/*
 * A host's latest check as returned to callers; status is the host's current check status, not the
 * report's.
 */
package com.veldevel.ocp.compute.checker.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class CheckSystemInfoReport {

    private Long hostId;
    private Long taskId;
    private List<String> productTypes;
    private boolean passed;
    private String status;
    private List<SystemCheckItem> items;
    private OffsetDateTime createTime;
}
