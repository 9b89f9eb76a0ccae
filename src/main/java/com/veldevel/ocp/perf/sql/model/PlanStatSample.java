/*
 * Carries a plan's per-period figures using SqlAuditStatTrend's fields unchanged.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlanStatSample extends SqlAuditStatTrend {
}
