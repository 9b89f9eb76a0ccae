package com.veldevel.ocp.statistics.overview.model;

import java.util.Map;

import lombok.Data;

/** Per module asked for, how many of its resources are in each status. */
@Data
public class OverviewStatus {

    private Map<String, Long> cluster;
    private Map<String, Long> tenant;
    private Map<String, Long> host;
    private Map<String, Long> obproxy;
}
