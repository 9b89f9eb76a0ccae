/*
 * Data holder pairing a cluster's id and name with a version string, a compatible flag and a
 * reason.
 */
package com.veldevel.ocp.binlog.model;

import lombok.Data;

@Data
public class BinlogObCompatibilityCheckResult {

    private Long binlogClusterId;

    private String binlogClusterName;

    private String obVersion;

    private boolean compatible;

    private String reason;
}
