/*
 * Calls the scheduled methods of ScheduleTestJobs through the Spring bean, so the framework's
 * wrapping runs, then reads the run records and job metadata from ScheduledJobStatsProvider. stats
 * finds a job by the id built from the class's simple name and the method, and lastRecord takes
 * the newest record of that job. The tests cover a shard job seeing every tag row, a locked job
 * being skipped while another thread holds its lock, failed runs and success rates, the cache
 * refresh schedule, job modes, and a configuration-bound schedule ticking on its own.
 */
package com.veldevel.ocp.server.schedule;

import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.distributed.lock.LockNotAcquiredException;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.server.common.scheduled.CacheSchedules;
import com.veldevel.ocp.server.common.scheduled.TestConfigSchedules;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;
import com.veldevel.ocp.service.app.provider.ScheduledJobStatsProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus.FAILED;
import static com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus.SKIPPED;
import static com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled-job framework: runs of scheduled methods are recorded per job, @Shard jobs see their share of the
 * entity's rows, @DistributedLock jobs skip while the lock is held elsewhere.
 */
class ScheduledJobsTest extends OcpTestBase {

    @Autowired
    private ScheduleTestJobs jobs;
    @Autowired
    private CacheSchedules cacheSchedules;
    @Autowired
    private TestConfigSchedules configSchedules;
    @Autowired
    private ScheduledJobStatsProvider statsProvider;
    @Autowired
    private LockManager lockManager;
    @Autowired
    private TagRepository tagRepository;

    /**
     * The id comes from the same generator the framework uses; orElseThrow fails the test if the
     * job has not been registered.
     */
    private ScheduledJobStats stats(String method) {
        String jobId = ScheduledJobInfo.generateJobId(ScheduleTestJobs.class.getSimpleName(), method);
        return statsProvider.getAllJobStats().stream().filter(s -> s.getJobId().equals(jobId)).findFirst()
                .orElseThrow();
    }

    /**
     * Records are read as oldest first, so the last entry is the run just made; an empty list
     * would throw IndexOutOfBoundsException.
     */
    private ScheduledJobRecord lastRecord(String method) {
        List<ScheduledJobRecord> records = stats(method).getRecordList();
        return records.get(records.size() - 1);
    }

    @Test
    void shardJobSeesTheRowsOfItsEntity() {
        TagEntity tag = new TagEntity();
        tag.setKey("shard-" + UUID.randomUUID());
        tag.setValue("v");
        tag = tagRepository.save(tag);
        try {
            // Called through the injected bean, so the @Shard handling sets the shard before the
            // body and records the run.
            jobs.tagShard();
            assertTrue(jobs.getSeenTagIds().contains(tag.getId()));
            // A single node holds every shard, so the shard covers all tag rows, not just the new
            // one.
            assertEquals(tagRepository.count(), jobs.getSeenTagIds().size());
            // The shard context is cleared once the run ends, so nothing leaks into later work on
            // this thread.
            assertTrue(ShardContext.getCurrentShard().isEmpty());
            ScheduledJobRecord record = lastRecord("tagShard");
            assertEquals(SUCCESS, record.getStatus());
            // The run record's info reports the number of rows in the shard.
            assertTrue(record.getExecInfo().contains("shardCount=" + jobs.getSeenTagIds().size()));
        } finally {
            tagRepository.delete(tag);
        }
    }

    @Test
    void lockedJobRunWhileTheLockIsHeldIsSkipped() {
        // Builds the same global key the @DistributedLock on locked uses, so the job finds the
        // lock already held.
        Lock lock = lockManager.obtain(LockKeys.globalKey(ScheduleTestJobs.LOCK), 30);
        assertTrue(lock.tryLock());
        try {
            CompletionException e = assertThrows(CompletionException.class,
                    () -> CompletableFuture.runAsync(jobs::locked).join());
            assertInstanceOf(LockNotAcquiredException.class, e.getCause());
            // A run that cannot get the lock is recorded as SKIPPED, not as FAILED.
            assertEquals(SKIPPED, lastRecord("locked").getStatus());
        } finally {
            lock.unlock();
        }
        // Called after the unlock in finally, so the lock is free and the run succeeds.
        jobs.locked();
        assertEquals(SUCCESS, lastRecord("locked").getStatus());
    }

    @Test
    void failedRunsAreRecordedAndTheProviderListsTheJobs() {
        // The exception reaches the caller as well as being recorded.
        assertThrows(IllegalStateException.class, jobs::failing);
        ScheduledJobStats failing = stats("failing");
        assertEquals(FAILED, failing.getLastStatus());
        assertEquals("disk full", failing.getLastExecInfo());
        // This job's only runs are failures, so its success rate is 0.0.
        assertEquals(0.0, failing.getSuccessRate());

        // BeanUtils holds the latest test context, where the cache schedule finds the caches
        ScheduleTestJobs caches = BeanUtils.getBean(ScheduleTestJobs.class);
        // refreshCache calls initCache on this QueryCache bean, so the count goes up by exactly
        // one.
        int loads = caches.getCacheLoads();
        cacheSchedules.refreshCache();
        assertEquals(loads + 1, caches.getCacheLoads());

        // Collectors.toMap throws on a duplicate key, so this also checks that job ids are unique.
        Map<String, ScheduledJobInfo.JobMode> modes = statsProvider.getAllJobInfo().stream()
                .collect(Collectors.toMap(ScheduledJobInfo::getJobId, ScheduledJobInfo::getMode));
        // Sharded jobs are DISTRIBUTED, lock-guarded ones GLOBAL, and plain ones LOCAL.
        assertEquals(ScheduledJobInfo.JobMode.DISTRIBUTED, modes.get("ScheduleTestJobs.tagShard"));
        assertEquals(ScheduledJobInfo.JobMode.GLOBAL, modes.get("ScheduleTestJobs.locked"));
        assertEquals(ScheduledJobInfo.JobMode.LOCAL, modes.get("CacheSchedules.refreshCache"));
        assertTrue(statsProvider.getAllJobStats().stream()
                .anyMatch(s -> s.getJobId().equals("CacheSchedules.refreshCache") && s.getLastStatus() == SUCCESS));
    }

    @Test
    void configDrivenScheduleRunsItsBoundMethod() throws InterruptedException {
        // Waits up to 30 times 100 ms, about 3 seconds, for the configured schedule's first tick.
        for (int i = 0; i < 30 && configSchedules.ticks.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(configSchedules.ticks.get() > 0);
    }
}
