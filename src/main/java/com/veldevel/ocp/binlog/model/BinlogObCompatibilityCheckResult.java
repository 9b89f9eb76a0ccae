package com.veldevel.ocp.binlog.model;

import lombok.Data;

/**
 * Whether a binlog service works with a cluster version, and why not.
 */
@Data
public class BinlogObCompatibilityCheckResult {

    private Long binlogClusterId;

    private String binlogClusterName;

    private String obVersion;

    private boolean compatible;

    private String reason;
}
