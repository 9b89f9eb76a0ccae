package com.veldevel.ocp.statistics.overview.model;

import lombok.Data;

/** Totals of the modules asked for: hosts with their CPUs and memory, clusters with their servers, tenants. */
@Data
public class OverviewResourceStatistic {

    private Long hostCount;
    private Long cpuCount;
    private Long memoryBytes;
    private Long clusterCount;
    private Long serverCount;
    private Long tenantCount;
}
