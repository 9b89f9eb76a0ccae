package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** What an agent collecting the cluster's statistics is to do. */
@Data
public class ObStatCollectionConfigs {

    private Long obClusterId;

    private String clusterName;

    private boolean enabled;

    private int collectIntervalSeconds;

    /**
     * Executions slower than this many microseconds count as slow.
     */
    private long slowThresholdMicros;
}
