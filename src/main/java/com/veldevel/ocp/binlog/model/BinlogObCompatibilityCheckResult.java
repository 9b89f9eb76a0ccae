package com.veldevel.ocp.binlog.model;

import lombok.Data;

/**
 * Whether a binlog service works with a cluster version.
 */
@Data
public class BinlogObCompatibilityCheckResult {
}
