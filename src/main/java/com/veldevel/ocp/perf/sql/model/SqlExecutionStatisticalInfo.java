package com.veldevel.ocp.perf.sql.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A top SQL between two snapshots. */
@Data
@EqualsAndHashCode(callSuper = true)
public class SqlExecutionStatisticalInfo extends SqlAuditStatSummary {
}
