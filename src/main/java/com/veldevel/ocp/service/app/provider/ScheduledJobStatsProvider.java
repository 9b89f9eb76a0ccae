package com.veldevel.ocp.service.app.provider;

import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;

import java.util.List;

/** The scheduled jobs of this server and the statistics of their recent runs. */
public interface ScheduledJobStatsProvider {

    /**
     * Also the list the all-servers form groups by; a job missing here is missing there.
     */
    List<ScheduledJobInfo> getAllJobInfo();

    /**
     * The entries may cover several jobs; each names its jobId.
     */
    List<ScheduledJobStats> getAllJobStats();
}
