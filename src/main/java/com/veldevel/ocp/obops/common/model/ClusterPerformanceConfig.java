/*
 * Memory, CPU, data file and log disk settings of a cluster, each held as text.
 */
package com.veldevel.ocp.obops.common.model;

import lombok.Data;

@Data
public class ClusterPerformanceConfig {

    private String memoryLimit;

    private String systemMemory;

    private String cpuCount;

    private String datafileSize;

    private String logDiskSize;
}
