/*
 * Schedules performance data collection for alarms and SQL inspection. Each job works only on the
 * entities ShardContext returns for the type named in its @Shard annotation. The slow-SQL and
 * transaction-stat jobs take cluster overview entities, take one OffsetDateTime per run and pass
 * both to their data source. The high-risk SQL and SQL parse jobs take tenant overviews instead.
 * sqlParse alone reloads full tenant entities through TenantDaoManager and handles them one at a
 * time.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.internal.HighRiskSqlInspectService;
import com.veldevel.ocp.perf.sql.internal.SqlParseService;
import com.veldevel.ocp.perf.sql.internal.alarm.SlowSqlDataSource;
import com.veldevel.ocp.perf.transaction.internal.alarm.TransStatDataSource;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class PerfSchedules {

    @Autowired
    private SlowSqlDataSource slowSqlDataSource;

    @Autowired
    private TransStatDataSource transStatDataSource;

    @Autowired
    private HighRiskSqlInspectService highRiskSqlInspectService;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SqlParseService sqlParseService;

    @Shard(by = ObClusterOverviewEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-slow-sql.interval.seconds:60}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    public void collectSlowSqlForAlarm() {
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        // IDs are gathered only for the log line. The data source receives the full entity list
        // with the same now value that was logged.
        List<Long> ids = sharded.stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList());
        OffsetDateTime now = OffsetDateTime.now();
        log.info("Collect slow sql for alarm, time={}, clusters={}", now, ids);
        slowSqlDataSource.collect(sharded, now);
    }

    @Shard(by = ObClusterOverviewEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-trans-stat.interval.seconds:60}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    public void collectTransStatForAlarm() {
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        // As with slow SQL, the single now value ties the logged time to the time passed to the
        // collector.
        List<Long> ids = sharded.stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList());
        OffsetDateTime now = OffsetDateTime.now();
        log.info("Collect trans stat for alarm, time={}, clusters={}", now, ids);
        transStatDataSource.collect(sharded, now);
    }

    @Shard(by = ObTenantOverview.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.collect-high-risk-sql.interval.seconds:300}", initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void collectHighRiskSqlAuditStat() {
        // Runs every 300 seconds by default after a 120 second delay, passing the whole tenant
        // shard as one batch.
        List<ObTenantOverview> tenants = ShardContext.getCurrentShard();
        log.info("Collect high risk sql audit stat, tenantSize={}", tenants.size());
        highRiskSqlInspectService.inspect(tenants);
    }

    @Shard(by = ObTenantOverview.class)
    @Scheduled(cron = "${ocp.scheduled.sql-parse.cron:0 */5 * * * *}")
    public void sqlParse() {
        List<ObTenantOverview> sharded = ShardContext.getCurrentShard();
        // Tenants named sys in any letter case, such as SYS or Sys, are dropped, so only the
        // remaining IDs reach listTenants.
        List<Long> ids = sharded.stream()
                .filter(t -> !Strings.CI.equals("sys", t.getName()))
                .map(ObTenantOverview::getId)
                .collect(Collectors.toList());
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenants(ids);
        // Each tenant is parsed in turn on this thread. The log reads the cluster name through the
        // tenant's getObCluster.
        for (ObTenantEntity tenant : tenantList) {
            log.info("parse sql for tenant, clusterName={}, tenantName={}", tenant.getObCluster().getName(),
                    tenant.getName());
            sqlParseService.parse(tenant);
        }
    }
}
