package com.veldevel.ocp.compute.checker.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * The last OS check of a host: the task that made it and each requirement's result.
 */
@Data
public class CheckSystemInfoReport {

    private Long hostId;
    private Long taskId;
    private List<String> productTypes;
    private boolean passed;
    /** PASSED, FAILED or IGNORED (the host's check was ignored since). */
    private String status;
    private List<SystemCheckItem> items;
    private OffsetDateTime createTime;
}
