/*
 * Optional new compaction settings; each field is checked only when given.
 */
package com.veldevel.ocp.obops.cluster.model;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class ClusterCompactionUpdateSettings {

    /**
     * Accepts HH:mm from 00:00 to 23:59, such as 02:30, or the word disable.
     */
    @Pattern(regexp = "([01]\\d|2[0-3]):[0-5]\\d|disable")
    private String majorFreezeDutyTime;

    /**
     * From 0 to 65535 inclusive.
     */
    @Min(0)
    @Max(65535)
    private Integer majorCompactTrigger;
}
