/*
 * Spring configuration that binds the performance and diagnosis data access layers to the monitor
 * database and defines the thread pools, schedulers and fork-join pools that work uses. MyBatis
 * mapper interfaces and JPA repositories in the listed packages are tied to monitor-specific
 * session factory, entity manager factory and transaction manager beans by name. Each executor is
 * built by the injected ThreadPoolManager from a TaskExecutorConfig filled with sizes from
 * properties that fall back to inline defaults. A group of service implementations is registered
 * only when the ocp.env property is not 'oas'.
 */
package com.veldevel.ocp.server.common.config;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.OcpObErrorCodeService;
import com.veldevel.ocp.alarm.service.OcpAlarmServiceImpl;
import com.veldevel.ocp.alarm.service.OcpObErrorCodeServiceImpl;
import com.veldevel.ocp.backup.internal.monitor.storage.StorageExporterServiceImpl;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.OrganizationServiceImpl;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.monitor.InnerExporterService;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.service.OcpExporterServiceImpl;
import com.veldevel.ocp.monitor.service.OcpExporterStatusCheckServiceImpl;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.internal.cluster.ClusterDaoManagerImpl;
import com.veldevel.ocp.obops.internal.cluster.ClusterSystemEventServiceImpl;
import com.veldevel.ocp.obops.internal.parameter.ObParameterServiceImpl;
import com.veldevel.ocp.obops.internal.tenant.TenantDaoManagerImpl;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.CredentialServiceImpl;
import com.veldevel.ocp.service.facade.OcpExporterStatusCheckService;

import java.util.concurrent.ForkJoinPool;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Mapper interfaces from seven packages use the SqlSessionFactory bean named
 * mybatisMonitorSqlSessionFactory, and repositories from four of those packages' siblings use the
 * monitor entity manager factory and transaction manager, so those three named beans must exist in
 * the context for these interfaces to be created.
 */
@Configuration
@MapperScan(
        basePackages = {"com.veldevel.ocp.perf.sql.monitordb.dao", "com.veldevel.ocp.perf.sql.diag.monitordb.dao",
                "com.veldevel.ocp.perf.awr.monitordb.dao",
                "com.veldevel.ocp.perf.ash.monitordb.dao",
                "com.veldevel.ocp.perf.parallel.sql.monitordb.dao",
                "com.veldevel.ocp.perf.transaction.monitordb.dao",
                "com.veldevel.ocp.diagnosis.monitordb.dao"},
        sqlSessionFactoryRef = "mybatisMonitorSqlSessionFactory")
@EnableJpaRepositories(
        basePackages = {"com.veldevel.ocp.perf.sql.monitordb.repository",
                "com.veldevel.ocp.perf.sql.diag.monitordb.repository",
                "com.veldevel.ocp.perf.awr.monitordb.repository",
                "com.veldevel.ocp.perf.ash.monitordb.repository"},
        entityManagerFactoryRef = "monitorEntityManagerFactory",
        transactionManagerRef = "monitorTransactionManager"
)
public class DefaultPerfConfiguration {
    // Default sizes for the SQL parse pool are 16 core threads, 32 max and a 20000-task queue;
    // with standard ThreadPoolExecutor rules, threads above 16 start only after the queue is full.
    @Value("${ocp.perf.sql.parse.core.thread:16}")
    private Integer sqlParseCorePoolSize;

    @Value("${ocp.perf.sql.parse.max.thread:32}")
    private Integer sqlParseMaxPoolSize;

    @Value("${ocp.perf.sql.parse.queue.size:20000}")
    private Integer sqlParseQueueSize;

    // High-risk SQL stats pool defaults to 30 core, 300 max and a 10000 queue; the boxed Integer
    // fields are unboxed when passed to the builder.
    @Value("${ocp.perf.sql.diag.high-risk-task.core-pool-size:30}")
    private Integer highRiskSqlCorePoolSize;

    @Value("${ocp.perf.sql.diag.high-risk-task.max-pool-size:300}")
    private Integer highRiskSqlMaxPoolSize;

    @Value("${ocp.perf.sql.diag.high-risk-task.max-queue-size:10000}")
    private Integer highRiskSqlQueueSize;

    // SQL audit stats pool uses the same default shape as the high-risk pool: 30 core, 300 max,
    // 10000 queued.
    @Value("${ocp.perf.sql.diag.sql-audit-stat-worker-core-size:30}")
    private int sqlAuditStatsCoreSize;

    @Value("${ocp.perf.sql.diag.sql-audit-stat-worker-max-size:300}")
    private int sqlAuditStatsMaxSize;

    @Value("${ocp.perf.sql.diag.sql-audit-stat-queue-max-size:10000}")
    private int sqlAuditStatsQueueSize;

    // Rollup workers default to 4 core and 16 max threads.
    @Value("${ocp.perf.sql.sql-stat-rollup-worker-core-size:4}")
    private int sqlStatRollupWorkerCoreSize;

    @Value("${ocp.perf.sql.sql-stat-rollup-worker-max-size:16}")
    private int sqlStatRollupWorkerMaxSize;

    // The default queue size of 0 means rollup tasks are not buffered; for Spring's
    // ThreadPoolTaskExecutor a capacity of 0 gives a direct hand-off, so the pool grows from 4
    // toward 16 threads and further tasks are rejected instead of waiting.
    @Value("${ocp.perf.sql.sql-stat-rollup-queue-max-size:0}")
    private int sqlStatRollupWorkerQueueSize;

    // Plan sizes (20 core, 100 max, 10000 queue) are read by both the plan executor and the plan
    // IO stage, so changing one property resizes both pools.
    @Value("${ocp.perf.sql.diag.plan.executor.core-size:20}")
    private int sqlDiagPlanCoreSize;

    @Value("${ocp.perf.sql.diag.plan.executor.max-size:100}")
    private int sqlDiagPlanMaxSize;

    @Value("${ocp.perf.sql.diag.plan.executor.queue-max-size:10000}")
    private int sqlDiagPlanQueueSize;

    // Index sizes are likewise shared by the index executor and index IO stage beans.
    @Value("${ocp.perf.sql.diag.index.executor.core-size:20}")
    private int sqlDiagIndexCoreSize;

    @Value("${ocp.perf.sql.diag.index.executor.max-size:100}")
    private int sqlDiagIndexMaxSize;

    @Value("${ocp.perf.sql.diag.index.executor.queue-max-size:10000}")
    private int sqlDiagIndexQueueSize;

    // Perf sizes are likewise shared by the perf executor and perf IO stage beans.
    @Value("${ocp.perf.sql.diag.perf.executor.core-size:20}")
    private int sqlDiagPerfCoreSize;

    @Value("${ocp.perf.sql.diag.perf.executor.max-size:100}")
    private int sqlDiagPerfMaxSize;

    @Value("${ocp.perf.sql.diag.perf.executor.queue-max-size:10000}")
    private int sqlDiagPerfQueueSize;

    // Core and max both default to 10, so the credential pool is fixed at 10 threads with a
    // 100-task queue unless the properties differ.
    @Value("${ocp.credential.executor.core-pool-size:10}")
    private int credentialCorePoolSize;

    @Value("${ocp.credential.executor.max-pool-size:10}")
    private int credentialMaxPoolSize;

    @Value("${ocp.credential.executor.queue-capacity:100}")
    private int credentialQueueCapacity;

    // The SpEL condition compares ocp.env with 'oas' ignoring case, so a value of "OAS" or "oas"
    // skips this bean and any other value registers it.
    @Bean("tenantDaoManager")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    TenantDaoManager getTenantDaoManager() {
        return new TenantDaoManagerImpl();
    }

    @Bean("clusterDaoManager")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    ClusterDaoManager getClusterDaoManager() {
        return new ClusterDaoManagerImpl();
    }

    // Idle threads above the core count are kept for 10 seconds before being released.
    @Bean("sqlParseExecutor")
    ThreadPoolTaskExecutor sqlParseExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-parse-executor")
                .corePoolSize(sqlParseCorePoolSize)
                .maxPoolSize(sqlParseMaxPoolSize)
                .queueCapacity(sqlParseQueueSize)
                .keepAliveSeconds(10)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Built the same way as the parse pool, from the high-risk sizes, with a 10-second keep-alive.
    @Bean("highRiskSqlStatsExecutor")
    ThreadPoolTaskExecutor highRiskSqlStatsExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("high-risk-sql-stats")
                .corePoolSize(highRiskSqlCorePoolSize)
                .maxPoolSize(highRiskSqlMaxPoolSize)
                .queueCapacity(highRiskSqlQueueSize)
                .keepAliveSeconds(10)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Audit stats pool, from its own sizes, with a 10-second keep-alive.
    @Bean("sqlAuditStatsExecutor")
    ThreadPoolTaskExecutor sqlAuditStatsExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-audit-stats")
                .corePoolSize(sqlAuditStatsCoreSize)
                .maxPoolSize(sqlAuditStatsMaxSize)
                .queueCapacity(sqlAuditStatsQueueSize)
                .keepAliveSeconds(10)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // One thread, so tasks scheduled here run one at a time and a long run delays the next
    // trigger.
    @Bean("sqlRollupScheduler")
    ThreadPoolTaskScheduler sqlRollupScheduler(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskScheduler("sql-rollup-scheduler", 1);
    }

    // Keep-alive is 300 seconds here, so threads grown above the 4-thread core stay idle for five
    // minutes before being released.
    @Bean("sqlRollupExecutor")
    ThreadPoolTaskExecutor sqlRollupExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-rollup-executor")
                .corePoolSize(sqlStatRollupWorkerCoreSize)
                .maxPoolSize(sqlStatRollupWorkerMaxSize)
                .queueCapacity(sqlStatRollupWorkerQueueSize)
                .keepAliveSeconds(300)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // No keep-alive is set on this and the later executors, so whatever default the
    // TaskExecutorConfig builder carries applies.
    @Bean("sqlDiagPlanExecutor")
    ThreadPoolTaskExecutor sqlDiagPlanExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-diag-plan-executor")
                .corePoolSize(sqlDiagPlanCoreSize)
                .maxPoolSize(sqlDiagPlanMaxSize)
                .queueCapacity(sqlDiagPlanQueueSize)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // A separate pool from the plan executor, sized identically, so work handed between the two
    // stages draws on distinct thread sets.
    @Bean("sqlDiagPlanIoStage")
    ThreadPoolTaskExecutor sqlDiagPlanIoStage(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-diag-plan-io-stage")
                .corePoolSize(sqlDiagPlanCoreSize)
                .maxPoolSize(sqlDiagPlanMaxSize)
                .queueCapacity(sqlDiagPlanQueueSize)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Single-threaded scheduler for plan diagnosis.
    @Bean("sqlDiagPlanScheduler")
    ThreadPoolTaskScheduler sqlDiagPlanScheduler(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskScheduler("sql-diag-plan-scheduler", 1);
    }

    // Index executor, sized from the index properties.
    @Bean("sqlDiagIndexExecutor")
    ThreadPoolTaskExecutor sqlDiagIndexExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-diag-index-executor")
                .corePoolSize(sqlDiagIndexCoreSize)
                .maxPoolSize(sqlDiagIndexMaxSize)
                .queueCapacity(sqlDiagIndexQueueSize)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Separate index IO pool with the same sizes as the index executor.
    @Bean("sqlDiagIndexIoStage")
    ThreadPoolTaskExecutor sqlDiagIndexIoStage(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-diag-index-io-stage")
                .corePoolSize(sqlDiagIndexCoreSize)
                .maxPoolSize(sqlDiagIndexMaxSize)
                .queueCapacity(sqlDiagIndexQueueSize)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Single-threaded scheduler for index diagnosis.
    @Bean("sqlDiagIndexScheduler")
    ThreadPoolTaskScheduler sqlDiagIndexScheduler(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskScheduler("sql-diag-index-scheduler", 1);
    }

    // Perf executor, sized from the perf properties.
    @Bean("sqlDiagPerfExecutor")
    ThreadPoolTaskExecutor sqlDiagPerfExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-diag-perf-executor")
                .corePoolSize(sqlDiagPerfCoreSize)
                .maxPoolSize(sqlDiagPerfMaxSize)
                .queueCapacity(sqlDiagPerfQueueSize)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Separate perf IO pool with the same sizes as the perf executor.
    @Bean("sqlDiagPerfIoStage")
    ThreadPoolTaskExecutor sqlDiagPerfIoStage(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("sql-diag-perf-io-stage")
                .corePoolSize(sqlDiagPerfCoreSize)
                .maxPoolSize(sqlDiagPerfMaxSize)
                .queueCapacity(sqlDiagPerfQueueSize)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // Single-threaded scheduler for perf diagnosis.
    @Bean("sqlDiagPerfScheduler")
    ThreadPoolTaskScheduler sqlDiagPerfScheduler(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskScheduler("sql-diag-perf-scheduler", 1);
    }

    // Credential pool, sized from the credential properties.
    @Bean("credentialExecutor")
    ThreadPoolTaskExecutor credentialExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("credential-executor")
                .corePoolSize(credentialCorePoolSize)
                .maxPoolSize(credentialMaxPoolSize)
                .queueCapacity(credentialQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    // destroyMethod calls ForkJoinPool.shutdown() on context close, which stops new submissions
    // while letting already submitted tasks finish.
    @Bean(name = "generateAshReportForkJoin", destroyMethod = "shutdown")
    public ForkJoinPool generateAshReportForkJoin(ThreadPoolManager threadPoolManager) {
        // No parallelism is passed, unlike the snapshot pool, so the pool size comes from the
        // manager's one-argument variant.
        return threadPoolManager.newForkJoinPool("generate-ash-report-fork-join");
    }

    @Bean(name = "generateAwrReportForkJoin", destroyMethod = "shutdown")
    public ForkJoinPool generateAwrReportForkJoin(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newForkJoinPool("generate-awr-report-fork-join");
    }

    // The only pool here whose size comes from PropertyManager instead of an injected field.
    @Bean(name = "generateSnapshotForkJoin", destroyMethod = "shutdown")
    public ForkJoinPool generateSnapshotForkJoin(ThreadPoolManager threadPoolManager,
            PropertyManager propertyManager) {
        // The concurrency is read once when this singleton bean is created, so a later change to
        // that property does not resize the existing pool.
        int parallelism = propertyManager.getGenerateImmediateSnapshotConcurrency();
        return threadPoolManager.newForkJoinPool("generate-snapshot-fork-join", parallelism);
    }

    // Registered under the explicit name credentialService, only outside the 'oas' environment.
    @Bean("credentialService")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    CredentialService getCredentialService() {
        return new CredentialServiceImpl();
    }

    // Alarm service, registered under the name ocpAlarmService, only outside 'oas'.
    @Bean("ocpAlarmService")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    OcpAlarmService getAlarmService() {
        return new OcpAlarmServiceImpl();
    }

    // Parameter service, registered under the name obParameterService, only outside 'oas'.
    @Bean("obParameterService")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    ObParameterService getObParameterService() {
        return new ObParameterServiceImpl();
    }

    // The bean name starts with a capital letter, so any lookup or qualifier by name must use
    // "ClusterSystemEventService" with that exact case.
    @Bean("ClusterSystemEventService")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    ClusterSystemEventService getClusterSystemEventService() {
        return new ClusterSystemEventServiceImpl();
    }

    // Error code service, registered under the name ocpObErrorCodeService, only outside 'oas'.
    @Bean("ocpObErrorCodeService")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    OcpObErrorCodeService getOcpObErrorCodeService() {
        return new OcpObErrorCodeServiceImpl();
    }

    // Exposed under the InnerExporterService type but named storageExporterService, so injection
    // by name must use that name.
    @Bean("storageExporterService")
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    InnerExporterService getInnerExporterService() {
        return new StorageExporterServiceImpl();
    }

    // Without an explicit name, Spring names this bean after the method, getOrganizationService.
    @Bean
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    public OrganizationService getOrganizationService() {
        return new OrganizationServiceImpl();
    }

    // Also named after its method, getOcpExporterService, and registered only outside 'oas'.
    @Bean
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    public OcpExporterService getOcpExporterService() {
        return new OcpExporterServiceImpl();
    }

    // Also named after its method, getOcpExporterStatusCheckService, and registered only outside
    // 'oas'.
    @Bean
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    public OcpExporterStatusCheckService getOcpExporterStatusCheckService() {
        return new OcpExporterStatusCheckServiceImpl();
    }
}
