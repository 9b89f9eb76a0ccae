package com.veldevel.ocp.core.metadb.dao.stats;

import lombok.AllArgsConstructor;
import lombok.Data;

/** How long a cluster's major compactions took on average, in seconds. */
@Data
@AllArgsConstructor
public class CompactionStats {

    /**
     * Constructor argument order is clusterId, clusterName, avgDurationSeconds; code building this
     * positionally must match it.
     */
    private Long clusterId;

    private String clusterName;

    private Double avgDurationSeconds;
}
