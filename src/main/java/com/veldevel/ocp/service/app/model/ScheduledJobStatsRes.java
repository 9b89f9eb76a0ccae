package com.veldevel.ocp.service.app.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A server's scheduled jobs and the statistics of their runs there. */
@Data
@AllArgsConstructor
public class ScheduledJobStatsRes {

    private String serverId;
    private List<ScheduledJobInfo> jobs;
    /**
     * Holds entries for several jobs; the "all" form groups them by jobId.
     */
    private List<ScheduledJobStats> stats;
}
