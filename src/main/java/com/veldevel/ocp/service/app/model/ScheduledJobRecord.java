/*
 * The outcome of one run of a scheduled job: its start and end times, duration in milliseconds,
 * final status and free-text execution info.
 */
package com.veldevel.ocp.service.app.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ScheduledJobRecord {

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private long durationMs;

    private ExecutionStatus status;

    private String execInfo;

    public enum ExecutionStatus {
        SUCCESS,
        FAILED,
        SKIPPED
    }
}
