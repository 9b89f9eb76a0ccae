/*
 * Declares the periodic tenant-level jobs: each method starts on Spring's scheduler 60 seconds
 * after startup and hands its work to a job object. Methods marked with Shard read their slice of
 * clusters from ShardContext, which ScheduledJobAspect fills before the call and clears after it.
 * The two methods marked with DistributedLock take no shard and run the job with no arguments.
 * ScheduledJobInspector rejects any method that carries both annotations, so each method here
 * keeps exactly one of them.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.job.CheckAllStandbyTenantJob;
import com.veldevel.ocp.service.job.CheckAllTenantServiceNameConflictJob;
import com.veldevel.ocp.service.job.CheckAllTenantTdeInfoJob;
import com.veldevel.ocp.service.job.CheckSuspendTenantCompactionJob;
import com.veldevel.ocp.service.job.CollectAllTenantCompactionJob;
import com.veldevel.ocp.service.job.CollectAllTenantMiniCompactionJob;
import com.veldevel.ocp.service.job.PublishTenantDataDiskQuotaJob;
import com.veldevel.ocp.service.job.shard.CheckContingencyTenantSqlPortListenJob;
import com.veldevel.ocp.service.job.shard.SyncAllTenantInfoJob;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class TenantSchedules {

    /**
     * Bound to the same property as the fixed delay of syncAllTenantInfo, so the job receives the
     * period it is actually scheduled with; both default to 60.
     */
    @Value("${ocp.scheduled.sync-tenant-info.interval.seconds:60}")
    private int syncTenantInfoInterval;

    /**
     * Shares its property with the fixed delay of checkContingencyTenantSqlPortListen, which keeps
     * the value passed to the job equal to that method's schedule.
     */
    @Value("${ocp.scheduled.check-contingency-tenant-sqlport.interval.seconds:60}")
    private int checkContingencyTenantSqlPortInterval;

    /**
     * Fixed delay counts from the end of one run to the start of the next, so a slow sync pushes
     * back the following run instead of overlapping it.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.sync-tenant-info.interval.seconds:60}", initialDelay = 60,
            timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void syncAllTenantInfo() {
        log.info("Sync all tenant info schedule.");
        // Holds the clusters the aspect assigned to this node for this run, taken from
        // ShardContext.
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        // The interval is passed along with the clusters; its default of 60 matches the delay
        // above.
        new SyncAllTenantInfoJob().run(clusterList, syncTenantInfoInterval);
    }

    /**
     * The only method here that uses a fixed rate, so its period is measured from start to start,
     * not from the end of the previous run.
     */
    @Scheduled(fixedRateString = "${ocp.scheduled.check-standby-tenant.interval.seconds:60}", initialDelay = 60,
            timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkAllStandbyTenant() {
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckAllStandbyTenantJob().run(clusterList);
    }

    /**
     * Major compaction is collected on its own property and delay, separate from the minor
     * collection below.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-tenant-major-compaction.interval.seconds:60}",
            initialDelay = 60,
            timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void collectAllTenantMajorCompaction() {
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CollectAllTenantCompactionJob().run(clusterList);
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-tenant-minor-compaction.interval.seconds:60}", initialDelay =
            60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void collectAllTenantMiniCompaction() {
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CollectAllTenantMiniCompactionJob().run(clusterList);
    }

    /**
     * Not sharded: one lock named for this schedule guards the whole run, and the inspector
     * records the job as GLOBAL instead of DISTRIBUTED.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-tenant-service-name.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-tenant-service-name-schedule", lockAtMostFor = 60, lockAtLeastFor = 30)
    public void checkAllTenantServiceNameConflict() {
        log.info("Check all tenant service name conflict");
        new CheckAllTenantServiceNameConflictJob().run();
    }

    /**
     * Uses the same lock bounds as the service-name check but a lock name of its own, so the two
     * jobs never block each other.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-suspend-tenant-compaction.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-suspend-tenant-compaction-schedule", lockAtMostFor = 60, lockAtLeastFor = 30)
    public void checkSuspendTenantCompactionStatus() {
        log.info("Check suspend tenant compaction status");
        new CheckSuspendTenantCompactionJob().run();

    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-tenant-tde.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkAllTenantTdeInfoStatus() {
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckAllTenantTdeInfoJob().run(clusterList);
    }

    /**
     * Like the tenant-info sync, this passes the interval it is scheduled with down to the job.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-contingency-tenant-sqlport.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkContingencyTenantSqlPortListen() {
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckContingencyTenantSqlPortListenJob().run(clusterList, checkContingencyTenantSqlPortInterval);
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.publish-tenant-data-disk-quota.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void publishTenantDataDiskQuota() {
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new PublishTenantDataDiskQuotaJob().run(clusterList);
    }

}
