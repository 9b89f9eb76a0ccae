/*
 * Runs periodic cluster upkeep jobs from Spring's scheduler. Each method builds a fresh job object
 * and calls its run method. Methods marked with Shard read their slice of cluster overview
 * entities from ShardContext and pass it to the job. Methods marked with DistributedLock call a
 * no-argument job under a named lock. Fixed-rate methods time each start from the previous start,
 * and fixed-delay methods wait the interval after the previous run ends. The only state the
 * methods share is two injected interval values.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckAllArbitrationServiceJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckArbitrationAutoReplaceStatusJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckArbitrationServiceGroupJob;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.job.CheckAllStandbyClusterJob;
import com.veldevel.ocp.service.job.CheckCertificateExpiredJob;
import com.veldevel.ocp.service.job.CheckClusterLicenseExpiredJob;
import com.veldevel.ocp.service.job.CheckTenantLogStreamLeaderJob;
import com.veldevel.ocp.service.job.SyncObPackageOsJob;
import com.veldevel.ocp.service.job.shard.CheckClusterCgroupValueJob;
import com.veldevel.ocp.service.job.shard.CheckClusterRootServersJob;
import com.veldevel.ocp.service.job.shard.CheckClusterStatusJob;
import com.veldevel.ocp.service.job.shard.CheckStandbyClusterInfoJob;
import com.veldevel.ocp.service.job.shard.CollectAllClustersCompactionJob;
import com.veldevel.ocp.service.job.shard.RefreshRsListJob;
import com.veldevel.ocp.service.job.shard.SyncAllClustersJob;
import com.veldevel.ocp.service.job.shard.SyncSystemEventJob;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class ClusterSchedules {

    /**
     * Bound to the same property and default as the rate of syncClusterInfo, so SyncAllClustersJob
     * is told the period it actually runs at, 30 seconds when unset; changing the property moves
     * both together.
     */
    @Value("${ocp.scheduled.sync-cluster-info.interval.seconds:30}")
    private int syncClusterInfoInterval;

    /**
     * Reads the same key as the delay of checkClusterCgroupValue, so the cgroup job receives its
     * own scheduling interval, 60 seconds by default.
     */
    @Value("${ocp.scheduled.check-cgroup.interval.seconds:60}")
    private int checkCgroupInterval;

    /**
     * Fixed rate with a 30 second initial delay: with the defaults, starts come about 30, 60 and
     * 90 seconds after startup, each counted from the previous start rather than from its end.
     */
    @Scheduled(fixedRateString = "${ocp.scheduled.check-ob-status.interval.seconds:30}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkClusterStatus() {
        log.info("Check cluster status schedule.");
        // getCurrentShard is generic, so the element type comes from this assignment and has to
        // agree with the entity class named in the Shard annotation above.
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckClusterStatusJob().run(clusterList);
    }

    @Scheduled(fixedRateString = "${ocp.scheduled.check-standby-cluster.interval.seconds:30}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkStandbyClusterInfo() {
        log.info("Check standby cluster info schedule.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckStandbyClusterInfoJob().run(clusterList);
    }

    @Scheduled(fixedRateString = "${ocp.scheduled.sync-cluster-info.interval.seconds:30}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void syncClusterInfo() {
        log.info("Sync cluster info schedule.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        // The interval goes to the job as whole seconds, the same unit the property uses to time
        // this method.
        new SyncAllClustersJob().run(clusterList, syncClusterInfoInterval);
    }

    /**
     * Uses fixedDelay, so the 120 second default counts from the end of one refresh to the start
     * of the next, and a slow refresh delays the next one instead of overlapping it.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.sync-rs-info.interval.seconds:120}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void syncRootServer() {
        log.info("Sync root server list.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new RefreshRsListJob().run(clusterList);
    }

    /**
     * The longest cluster interval in this class: events are pulled 600 seconds after the previous
     * pull finishes, starting one minute after startup.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.sync-ob-event.interval.seconds:600}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void syncClusterSystemEvent() {
        log.info("Sync cluster system event.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new SyncSystemEventJob().run(clusterList);
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-ob-compaction.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void collectAllClusterCompaction() {
        log.info("Collect all cluster compaction info.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CollectAllClustersCompactionJob().run(clusterList);
    }

    /**
     * Has no shard, so the job is given no clusters and loads what it needs itself; it runs with
     * the named lock, whose lockAtMostFor of 30 equals the default rate.
     */
    @Scheduled(fixedRateString = "${ocp.scheduled.check-arbitration.interval.seconds:30}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-all-arbitration-service", lockAtMostFor = 30, lockAtLeastFor = 15)
    public void checkAllArbitrationService() {
        log.info("Check all arbitration services");
        new CheckAllArbitrationServiceJob().run();
    }

    /**
     * Both the rate and the initial delay default to 300 seconds, so the first root server check
     * happens five minutes after startup.
     */
    @Scheduled(fixedRateString = "${ocp.scheduled.check-rs.interval.seconds:300}",
            initialDelay = 300, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkClusterRootServer() {
        log.info("Check cluster root server.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckClusterRootServersJob().run(clusterList);
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-cgroup.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkClusterCgroupValue() {
        log.info("Check cluster zone cgroup value.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        // Passes checkCgroupInterval, the same value that sets this method's delay.
        new CheckClusterCgroupValueJob().run(clusterList, checkCgroupInterval);
    }

    /**
     * The most frequent task in this class, with 10 seconds between the end of one run and the
     * start of the next; its lockAtMostFor of 10 matches that default.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-arbitration-group.interval.seconds:10}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-arbitration-group-schedule", lockAtMostFor = 10, lockAtLeastFor = 5)
    public void checkArbitrationServiceGroup() {
        log.info("Check arbitration service group");
        new CheckArbitrationServiceGroupJob().run();
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-arbitration-auto-replace.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-arbitration-auto-replace-schedule", lockAtMostFor = 60, lockAtLeastFor = 30)
    public void checkArbitrationAutoReplaceStatus() {
        log.info("Check arbitration auto replace status");
        new CheckArbitrationAutoReplaceStatusJob().run();
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-cert-expired.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-cert-expired-schedule", lockAtMostFor = 60, lockAtLeastFor = 30)
    public void checkCertificateExpired() {
        log.info("Check certificate expired.");
        new CheckCertificateExpiredJob().run();
    }

    /**
     * Runs hourly by default after a five-minute start delay, and its lock bounds stay at 60 and
     * 30 whatever interval is configured.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-ob-license.interval.seconds:3600}",
            initialDelay = 300, timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-ob-license-schedule", lockAtMostFor = 60, lockAtLeastFor = 30)
    public void checkClusterLicenseExpired() {
        log.info("Check cluster license expired.");
        new CheckClusterLicenseExpiredJob().run();
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-ls-leader.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkTenantLogStreamLeader() {
        log.info("Check tenant log stream leader.");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckTenantLogStreamLeaderJob().run(clusterList);
    }

    @Scheduled(fixedDelayString = "${ocp.scheduled.check-all-standby.interval.seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    @Shard(by = ObClusterOverviewEntity.class)
    public void checkAllStandbyCluster() {
        log.info("Check all standby cluster");
        List<ObClusterOverviewEntity> clusterList = ShardContext.getCurrentShard();
        new CheckAllStandbyClusterJob().run(clusterList);
    }

    /**
     * Spring cron has six fields: seconds, minutes, hours, day of month, month and day of week.
     * The default 0 30 4 * * * fires once a day at 04:30:00 in the server's time zone, under the
     * named lock.
     */
    @Scheduled(cron = "${ocp.scheduled.sync-ob-package-os.cron:0 30 4 * * *}")
    @DistributedLock(value = "sync-ob-package-os-schedule", lockAtMostFor = 120, lockAtLeastFor = 60)
    public void syncPackageOperatingSystem() {
        log.info("Sync obcluster package operating system");
        new SyncObPackageOsJob().run();
    }
}
