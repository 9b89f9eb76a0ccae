package com.veldevel.ocp.stats.gather.model;

import java.time.LocalDateTime;

import lombok.Data;

/** A window of the automatic gathering job. */
@Data
public class AutoStatsGatherAttribute {

    private String windowName;

    private Boolean enabled;

    private LocalDateTime nextDate;

    private Long duration;
}
