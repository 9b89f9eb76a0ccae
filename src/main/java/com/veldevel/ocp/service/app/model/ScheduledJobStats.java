/*
 * One server's aggregate of a job's runs: counts by outcome, the success rate, the average,
 * maximum and minimum durations, the latest run's time, status and info, and the run records
 * themselves.
 */
package com.veldevel.ocp.service.app.model;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ScheduledJobStats {

    private String jobId;

    private String serverId;

    private long totalCount;

    private long successCount;

    private long failedCount;

    private long skippedCount;

    private double successRate;

    private double avgDurationMs;

    private long maxDurationMs;

    private long minDurationMs;

    private LocalDateTime lastExecutionTime;

    private ScheduledJobRecord.ExecutionStatus lastStatus;

    private String lastExecInfo;

    private List<ScheduledJobRecord> recordList;
}
