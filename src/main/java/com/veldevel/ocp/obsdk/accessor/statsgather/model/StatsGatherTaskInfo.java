/*
 * One statistics gathering task from the cluster's history: its id, how it started, its status,
 * how many tables it covered and failed on, and its start and end times.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class StatsGatherTaskInfo {

    private String taskId;

    private StatsGatherTaskType type;

    private StatsGatherTaskStatus status;

    private Long tableCount;

    private Long failedCount;

    private LocalDateTime startTime;

    private LocalDateTime endTime;
}
