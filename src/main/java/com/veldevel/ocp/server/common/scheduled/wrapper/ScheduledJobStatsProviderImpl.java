/*
 * Exposes the recorder's data as the ScheduledJobStatsProvider for this server. Job infos are
 * passed through unchanged. Each job's record history is reduced to one ScheduledJobStats, stamped
 * with this node's server id, that holds counts, a success rate, duration figures, details of the
 * latest run and the records themselves.
 */
package com.veldevel.ocp.server.common.scheduled.wrapper;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;
import com.veldevel.ocp.service.app.provider.ScheduledJobStatsProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledJobStatsProviderImpl implements ScheduledJobStatsProvider {

    @Autowired
    private LocalServer localServer;

    @Autowired
    private ScheduledJobRecorder scheduledJobRecorder;

    @Override
    public List<ScheduledJobInfo> getAllJobInfo() {
        return scheduledJobRecorder.getAllJobInfos();
    }

    @Override
    public List<ScheduledJobStats> getAllJobStats() {
        // Produces one stats entry per job that has records; jobs that have never run do not
        // appear here.
        return scheduledJobRecorder.getAllJobRecords()
            .entrySet().stream()
            .map(entry -> calculateStats(entry.getKey(), entry.getValue())).toList();
    }

    private ScheduledJobStats calculateStats(String jobId, List<ScheduledJobRecord> recordList) {

        ScheduledJobStats stats = new ScheduledJobStats();
        stats.setJobId(jobId);
        // The server id is stamped because the records come from this node's memory only.
        stats.setServerId(localServer.getId());

        // The total counts every record, skipped runs included.
        long totalCount = recordList.size();
        long successCount = 0;
        long failedCount = 0;
        long skippedCount = 0;
        long totalDuration = 0;
        // The extreme sentinels let the first record set both max and min; they stay unchanged
        // only for an empty list and are reported as 0 below.
        long maxDuration = Long.MIN_VALUE;
        long minDuration = Long.MAX_VALUE;
        ScheduledJobRecord lastRecord = null;

        for (ScheduledJobRecord record : recordList) {
            ScheduledJobRecord.ExecutionStatus status = record.getStatus();
            // Any status other than SUCCESS or SKIPPED is counted as failed.
            if (status == ScheduledJobRecord.ExecutionStatus.SUCCESS) {
                successCount++;
            } else if (status == ScheduledJobRecord.ExecutionStatus.SKIPPED) {
                skippedCount++;
            } else {
                failedCount++;
            }

            totalDuration += record.getDurationMs();
            maxDuration = Math.max(maxDuration, record.getDurationMs());
            minDuration = Math.min(minDuration, record.getDurationMs());
            // Records are stored oldest first, so the last one iterated is the most recent run.
            lastRecord = record;
        }

        stats.setTotalCount(totalCount);
        stats.setSuccessCount(successCount);
        stats.setFailedCount(failedCount);
        stats.setSkippedCount(skippedCount);

        // Skipped runs are left out of the rate: 3 successes, 1 failure and 2 skips give 3 / 4 *
        // 100 = 75.0. With no executed runs at all, the rate is reported as 100.0.
        long executedCount = successCount + failedCount;
        stats.setSuccessRate(executedCount > 0 ? ((double) successCount / executedCount) * 100 : 100.0);

        // Skipped runs count in the divisor with the duration they recorded, 0 ms for read-only
        // skips, so they lower the average. Durations of 100 and 0 ms give 50.0; an empty list
        // would give NaN, since the divisor is a double.
        stats.setAvgDurationMs(totalDuration / (double) totalCount);
        stats.setMaxDurationMs(maxDuration == Long.MIN_VALUE ? 0 : maxDuration);
        stats.setMinDurationMs(minDuration == Long.MAX_VALUE ? 0 : minDuration);

        // Left unset only for an empty list; otherwise the time, status and exec info of the
        // latest run are reported.
        if (lastRecord != null) {
            stats.setLastExecutionTime(lastRecord.getStartTime());
            stats.setLastStatus(lastRecord.getStatus());
            stats.setLastExecInfo(lastRecord.getExecInfo());
        }
        stats.setRecordList(recordList);
        return stats;
    }


}
