/*
 * Holds one scheduled method per framework feature under test (sharding, a distributed lock and a
 * failure), plus a cache hook, and exposes what they observed through getters for the test thread.
 * tagShard stores the ids of the rows in its shard. locked has an empty body, so its outcome
 * depends only on whether the lock is obtained. failing always throws. initCache counts calls to
 * the cache-loading hook.
 */
package com.veldevel.ocp.server.schedule;

import com.veldevel.ocp.core.cache.helper.QueryCache;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.service.common.DistributedLock;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Jobs for ScheduledJobsTest, scheduled a day out so that only the test runs them. */
@Component
public class ScheduleTestJobs implements QueryCache {

    /**
     * Lock name shared with ScheduledJobsTest, which takes the same global lock to force a skip.
     */
    static final String LOCK = "schedule-test-locked";

    /**
     * Volatile because the job may run on a scheduler thread while the test reads the result; null
     * until tagShard first runs.
     */
    private volatile List<Long> seenTagIds;

    /**
     * Counts initCache calls so a test can see that a cache refresh reached this bean.
     */
    private final AtomicInteger cacheLoads = new AtomicInteger();

    public List<Long> getSeenTagIds() {
        return seenTagIds;
    }

    public int getCacheLoads() {
        return cacheLoads.get();
    }

    /**
     * A one-day initial delay and period keep the scheduler from running the job during a test, so
     * runs come from direct calls.
     */
    @Scheduled(initialDelay = 1, fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    @Shard(by = TagEntity.class)
    public void tagShard() {
        // Reads the shard that the @Shard handling has placed in ShardContext for this run and
        // keeps only the ids.
        seenTagIds = ShardContext.<TagEntity>getCurrentShard().stream().map(TagEntity::getId).toList();
    }

    /**
     * The body is empty, so a run's outcome depends only on whether the lock is obtained;
     * lockAtMostFor is 30, in whatever unit the annotation uses.
     */
    @Scheduled(initialDelay = 1, fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    @DistributedLock(value = LOCK, lockAtMostFor = 30)
    public void locked() {
    }

    @Scheduled(initialDelay = 1, fixedDelay = 1, timeUnit = TimeUnit.DAYS)
    public void failing() {
        // Always throws, so every run is recorded as failed with this message.
        throw new IllegalStateException("disk full");
    }

    @Override
    public void initCache() {
        // Counts each call to the cache-loading hook.
        cacheLoads.incrementAndGet();
    }
}
