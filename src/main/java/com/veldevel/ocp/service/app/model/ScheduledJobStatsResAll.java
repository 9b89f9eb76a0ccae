package com.veldevel.ocp.service.app.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A scheduled job and the statistics of its runs on each server. */
@Data
@AllArgsConstructor
public class ScheduledJobStatsResAll {

    private ScheduledJobInfo job;
    /**
     * One entry per server answer holding stats with this job's id.
     */
    private List<ScheduledJobStats> stats;
}
