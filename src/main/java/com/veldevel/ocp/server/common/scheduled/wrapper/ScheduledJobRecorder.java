/*
 * Keeps, in memory on this node, the static info of each scheduled job and a bounded history of
 * its most recent runs, both keyed by job id. The inspector fills the infos at startup and the
 * wrapper appends one record per run. Readers receive copies, which the stats provider turns into
 * statistics.
 */
package com.veldevel.ocp.server.common.scheduled.wrapper;

import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Collect and record the scheduled job execution information.
 */
@Component
public class ScheduledJobRecorder {

    /**
     * Keyed by job id; a later put with the same id replaces the earlier info.
     */
    private final ConcurrentHashMap<String, ScheduledJobInfo> jobInfoMap = new ConcurrentHashMap<>();

    /**
     * Each deque holds runs oldest first, since new records are added at the tail and trimmed from
     * the head.
     */
    private final ConcurrentHashMap<String, Deque<ScheduledJobRecord>> jobRecordMap = new ConcurrentHashMap<>();

    /**
     * Caps each job's history; with the default of 20, the 21st record pushes out the oldest one.
     */
    @Value("${ocp.scheduled.job.stats.history.max-records:20}")
    private int maxRecordsPerJob;

    public void addJobInfo(ScheduledJobInfo info) {
        jobInfoMap.put(info.getJobId(), info);
    }

    public List<ScheduledJobInfo> getAllJobInfos() {
        return new ArrayList<>(jobInfoMap.values());
    }

    public void addRecord(String jobId, ScheduledJobRecord record) {
        // The deque for an id is created on its first record, so only jobs that have run at least
        // once, or been skipped, appear in the records.
        Deque<ScheduledJobRecord> queue = jobRecordMap.computeIfAbsent(jobId, k -> new ConcurrentLinkedDeque<>());
        queue.addLast(record);
        // Removes at most one record per add. At a cap of 0, each new record is dropped right
        // after it is added.
        if (queue.size() > maxRecordsPerJob) {
            queue.removeFirst();
        }
    }

    /**
     * Copies every deque into a new ArrayList, so callers get a point-in-time list they can
     * iterate while runs keep being added.
     */
    public Map<String, List<ScheduledJobRecord>> getAllJobRecords() {
        Map<String, List<ScheduledJobRecord>> result = new HashMap<>();
        jobRecordMap.forEach((jobId, recordList) -> {
            List<ScheduledJobRecord> ls = Optional.ofNullable(recordList)
                    .map(ArrayList::new).orElse(new ArrayList<>());
            result.put(jobId, ls);
        });
        return result;
    }


}
