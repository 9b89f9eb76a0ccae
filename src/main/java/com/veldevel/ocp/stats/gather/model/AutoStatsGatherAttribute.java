package com.veldevel.ocp.stats.gather.model;

import java.time.LocalDateTime;

import lombok.Data;

/** A window of the automatic gathering job (DBA_SCHEDULER_WINDOWS): its next start and its duration in seconds. */
@Data
public class AutoStatsGatherAttribute {

    private String windowName;

    private Boolean enabled;

    private LocalDateTime nextDate;

    private Long duration;
}
