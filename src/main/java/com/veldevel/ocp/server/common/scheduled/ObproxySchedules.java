/*
 * Holds three scheduled jobs for proxy servers: a health check, a metrics collection and a daily
 * package operating-system sync. The health check and the metrics collection each fire at seconds
 * 10 and 40 of every minute by default. The check works on the server list ShardContext returns
 * for the ObproxyServerEntity shard. Metric collection instead loads servers by the cluster IDs
 * that ShardingExporterHelper reports as allocated under ExporterType.OB_PROXY. Only the daily
 * sync carries a DistributedLock annotation.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.service.ShardingExporterHelper;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.job.SyncObProxyPackageOsJob;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class ObproxySchedules {

    @Autowired
    private ObproxyService obproxyService;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private ShardingExporterHelper shardingExporterHelper;

    @Shard(by = ObproxyServerEntity.class)
    @Scheduled(cron = "${ocp.scheduled.check-obproxy.cron:10/30 * * * * *}")
    public void checkObproxyServers() {
        // The list comes from ShardContext for the entity type named in @Shard, and is passed
        // whole to ObproxyService in one call.
        List<ObproxyServerEntity> obproxyServers = ShardContext.getCurrentShard();
        log.info("Check obproxy server stats, size={}", obproxyServers.size());
        obproxyService.checkObproxyServers(obproxyServers);
    }

    @Scheduled(cron = "${ocp.scheduled.collect-obproxy.metrics.cron:10/30 * * * * *}")
    public void collectObproxyMetrics() {
        Map<ExporterType, List<Long>> allocatedResourceMap = shardingExporterHelper.findAllocatedResourceMap();
        if (MapUtils.isEmpty(allocatedResourceMap)) {
            return;
        }
        // getOrDefault yields an empty list when OB_PROXY has no entry. A map holding only other
        // exporter types therefore also ends the run here, before any repository query.
        List<Long> obproxyClusterIds =
                allocatedResourceMap.getOrDefault(ExporterType.OB_PROXY, Collections.emptyList());
        if (CollectionUtils.isEmpty(obproxyClusterIds)) {
            return;
        }

        // collect metrics for all obproxy servers belong to allocated clusters
        List<ObproxyServerEntity> obproxyServers = obproxyServerRepository.findAllByClusterIds(obproxyClusterIds);
        log.info("Collect obproxy metrics, obproxyClusterIds:{}, proxyServerSize={}", obproxyClusterIds,
                obproxyServers.size());
        obproxyService.collectObproxyMetrics(obproxyServers);
    }

    /**
     * Sync package operating system of OBProxy
     */
    @Scheduled(cron = "${ocp.scheduled.sync-obproxy-package-os.cron:0 50 4 * * *}")
    @DistributedLock(value = "sync-obproxy-package-os-schedule", lockAtMostFor = 120, lockAtLeastFor = 60)
    public void syncPackageOperatingSystem() {
        log.info("Sync obproxy package operating system");
        new SyncObProxyPackageOsJob().run();
    }
}
