/*
 * Lombok data holder of gathering counts (all, stale, never analyzed and locked tables) plus the
 * last automatic gather time.
 */
package com.veldevel.ocp.stats.gather.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class StatsGatherOverview {

    private Long tableCount;

    private Long staleTableCount;

    private Long neverAnalyzedTableCount;

    private Long lockedTableCount;

    private LocalDateTime lastAutoGatherTime;
}
