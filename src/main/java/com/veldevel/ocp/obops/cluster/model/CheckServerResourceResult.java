/*
 * Outcome of checking one host's CPU and memory: whether it passed, and the reasons if it failed.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.List;

import lombok.Data;

@Data
public class CheckServerResourceResult {

    private Long hostId;

    private String hostAddress;

    private Integer cpuCount;

    private Long memoryBytes;

    private boolean passed;

    private List<String> failedReasons;
}
