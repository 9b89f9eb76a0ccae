/*
 * Lombok data holder for one automatic gathering window: name, enabled flag, next run time and
 * duration.
 */
package com.veldevel.ocp.stats.gather.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class AutoStatsGatherAttribute {

    private String windowName;

    private Boolean enabled;

    private LocalDateTime nextDate;

    private Long duration;
}
