package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * The resources a cluster's servers are set to use, as its parameters give them ("8G", "0" for the default).
 */
@Data
public class ClusterPerformanceConfig {

    private String memoryLimit;

    private String systemMemory;

    private String cpuCount;

    private String datafileSize;

    private String logDiskSize;
}
