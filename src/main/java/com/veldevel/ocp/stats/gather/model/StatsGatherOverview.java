package com.veldevel.ocp.stats.gather.model;

import java.time.LocalDateTime;

import lombok.Data;

/** A tenant's tables by the state of their statistics, and when the automatic gathering last started. */
@Data
public class StatsGatherOverview {

    private Long tableCount;

    private Long staleTableCount;

    private Long neverAnalyzedTableCount;

    private Long lockedTableCount;

    private LocalDateTime lastAutoGatherTime;
}
