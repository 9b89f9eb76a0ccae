/*
 * Spring configuration that builds shared infrastructure beans: an HTTP client with fixed timeouts
 * and UTF-8 string bodies, the alarm sender picked by a selector, remote executor helpers, and
 * many named thread pools and schedulers. Most pools follow one path: sizes come from property
 * placeholders with defaults, are injected into fields, are packed into a TaskExecutorConfig, and
 * are handed to ThreadPoolManager, which creates the executor. Callers tell the pools apart by
 * bean name, since they all share the type ThreadPoolTaskExecutor. A nested configuration, active
 * only when IAM rate limiting is enabled, adds a two-thread scheduler and, outside the "oas"
 * environment, a rate-limit facade built from that scheduler, RPC settings and this server's port
 * and SSL flag.
 */
package com.veldevel.ocp.server.common.config;

import com.alibaba.fastjson.support.jaxrs.FastJsonAutoDiscoverable;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.executor.ExecutorPropertiesBuilderImpl;
import com.veldevel.ocp.compute.host.executor.RemoteExecutorFactoryImpl;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.service.dataclean.config.TableCleaningProperties;
import com.veldevel.ocp.service.facade.RateLimitFacadeService;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitFacadeServiceImpl;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;
import com.veldevel.ocp.service.legacy.AlarmChannelSelector;
import com.veldevel.ocp.service.legacy.OcpCommonAlarm;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ForkJoinPool;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Configuration
public class BeanConfiguration {

    /**
     * Each pool reads a core size, a max size and a queue capacity, with the default after the
     * colon used when the property is absent. For example, with nothing configured the observer
     * pool gets core 20, max 30 and queue 100.
     */
    @Value("${ocp.ob.server.ops.executor.core-pool-size:20}")
    private int observerOpsCorePoolSize;

    @Value("${ocp.ob.server.ops.executor.max-pool-size:30}")
    private int observerOpsMaxPoolSize;

    @Value("${ocp.ob.server.ops.executor.queue-capacity:100}")
    private int observerOpsQueueCapacity;

    /**
     * The arbitration defaults are half the observer core size: core 10, max 20, queue 100.
     */
    @Value("${ocp.ob.arbitration.ops.executor.core-pool-size:10}")
    private int arbitrationOpsCorePoolSize;

    @Value("${ocp.ob.arbitration.ops.executor.max-pool-size:20}")
    private int arbitrationOpsMaxPoolSize;

    @Value("${ocp.ob.arbitration.ops.executor.queue-capacity:100}")
    private int arbitrationOpsQueueCapacity;

    @Value("${ocp.obproxy.ops.executor.core-pool-size:20}")
    private int obproxyOpsCorePoolSize;

    @Value("${ocp.obproxy.ops.executor.max-pool-size:30}")
    private int obproxyOpsMaxPoolSize;

    @Value("${ocp.obproxy.ops.executor.queue-capacity:100}")
    private int obproxyOpsQueueCapacity;

    @Value("${ocp.host.ops.executor.core-pool-size:20}")
    private int hostOpsCorePoolSize;

    @Value("${ocp.host.ops.executor.max-pool-size:30}")
    private int hostOpsMaxPoolSize;

    @Value("${ocp.host.ops.executor.queue-capacity:100}")
    private int hostOpsQueueCapacity;

    @Value("${ocp.tenant.ops.executor.core-pool-size:10}")
    private int tenantOpsCorePoolSize;

    @Value("${ocp.tenant.ops.executor.max-pool-size:20}")
    private int tenantOpsMaxPoolSize;

    /**
     * The tenant pool has a much deeper default queue than most ops pools here: 500 rather than
     * 100.
     */
    @Value("${ocp.tenant.ops.executor.queue-capacity:500}")
    private int tenantOpsQueueCapacity;

    /**
     * Only the tenant pool sets a termination wait. The 60-second default is passed to the builder
     * at tenantOperationExecutor.
     */
    @Value("${ocp.tenant.ops.executor.await-termination-seconds:60}")
    private int tenantOpsAwaitTerminationSeconds;

    @Value("${ocp.inspection.write.report.executor.core-pool-size:10}")
    private int inspectionCorePoolSize;

    @Value("${ocp.inspection.write.report.executor.max-pool-size:20}")
    private int inspectionMaxPoolSize;

    /**
     * The inspection report pool and the bootstrap installer pool both default to a queue of 2000.
     * This lets large bursts of work wait rather than needing more threads.
     */
    @Value("${ocp.inspection.write.report.executor.queue-capacity:2000}")
    private int inspectionQueueCapacity;

    @Value("${ocp.bootstrap.installer.executor.core-pool-size:5}")
    private int bootstrapInstallerCorePoolSize;

    @Value("${ocp.bootstrap.installer.executor.max-pool-size:10}")
    private int bootstrapInstallerMaxPoolSize;

    @Value("${ocp.bootstrap.installer.executor.queue-capacity:2000}")
    private int bootstrapInstallerQueueCapacity;

    /**
     * Both precheck sync defaults are 15, and the async pair below matches. With core equal to
     * max, the pool size stays fixed unless the properties are set differently.
     */
    @Value("${ocp.precheck.sync.executor.core-pool-size:15}")
    private int precheckSyncCorePoolSize;

    @Value("${ocp.precheck.sync.executor.max-pool-size:15}")
    private int precheckSyncMaxPoolSize;

    @Value("${ocp.precheck.sync.executor.queue-capacity:100}")
    private int precheckSyncQueueCapacity;

    @Value("${ocp.precheck.async.executor.core-pool-size:15}")
    private int precheckAsyncCorePoolSize;

    @Value("${ocp.precheck.async.executor.max-pool-size:15}")
    private int precheckAsyncMaxPoolSize;

    @Value("${ocp.precheck.async.executor.queue-capacity:100}")
    private int precheckAsyncQueueCapacity;

    /**
     * The host precheck pool has the largest default thread range among the ops pools: core 32 up
     * to max 64.
     */
    @Value("${ocp.precheck.host.executor.core-pool-size:32}")
    private int precheckHostCorePoolSize;

    @Value("${ocp.precheck.host.executor.max-pool-size:64}")
    private int precheckHostMaxPoolSize;

    @Value("${ocp.precheck.host.executor.queue-capacity:100}")
    private int precheckHostQueueCapacity;

    @Value("${ocp.tenant.resource.cache.executor.core-pool-size:10}")
    private int tenantResourceCacheCorePoolSize;

    @Value("${ocp.tenant.resource.cache.executor.max-pool-size:10}")
    private int tenantResourceCacheMaxPoolSize;

    @Value("${ocp.tenant.resource.cache.executor.queue-capacity:100}")
    private int tenantResourceCacheQueueCapacity;

    @Value("${ocp.tenant.compaction.collector.core-pool-size:10}")
    private int tenantCompactionCorePoolSize;

    @Value("${ocp.tenant.compaction.collector.max-pool-size:20}")
    private int tenantCompactionMaxPoolSize;

    @Value("${ocp.tenant.compaction.collector.queue-capacity:1000}")
    private int tenantCompactionQueueCapacity;

    /**
     * The batch arbitration replacement pool defaults to a fixed 100 threads with a 5000-entry
     * queue, the largest sizes in this class.
     */
    @Value("${ocp.ob.batch.replace.arbitration.thread.core-pool-size:100}")
    private int batchReplaceArbitrationCorePoolSize;

    @Value("${ocp.ob.batch.replace.arbitration.thread.max-pool-size:100}")
    private int batchReplaceArbitrationMaxPoolSize;

    @Value("${ocp.ob.batch.replace.arbitration.thread.queue-capacity:5000}")
    private int batchReplaceArbitrationQueueCapacity;

    /**
     * Injected by field so ocpCommonAlarm can delegate the choice of alarm channel to it.
     */
    @Autowired
    private AlarmChannelSelector alarmChannelSelector;

    @Bean
    public RestTemplate restTemplate() {
        // Both the connect and read timeouts are 30000 ms, which is 30 seconds. A slow peer fails
        // the call after that rather than blocking the caller indefinitely.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(30000);
        requestFactory.setReadTimeout(30000);
        // In RestTemplate's default converter list, index 1 is the String converter, so set(1,
        // ...) replaces it instead of adding a second String converter.
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // use UTF-8 for string bodies, instead of the default `ISO-8859-1`
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return restTemplate;
    }

    @Bean
    public OcpCommonAlarm ocpCommonAlarm() {
        // The bean is whatever implementation the selector returns when the context creates it. As
        // a singleton, that choice is made once at startup.
        return alarmChannelSelector.select();
    }

    @Bean
    public ExecutorPropertiesBuilder executorPropertiesBuilder() {
        log.info("begin set auto discover false.");
        // These two static flags are JVM-wide and belong to two different FastJSON packages.
        // Clearing both keeps either JAX-RS feature class from registering FastJSON on its own.
        // They are set here, inside bean creation, so the change happens during context startup,
        // before this bean is returned.
        FastJsonAutoDiscoverable.autoDiscover = false;
        com.alibaba.securitysdk.fastjson.support.jaxrs.FastJsonAutoDiscoverable.autoDiscover = false;
        log.info("set auto discover false success.");
        return new ExecutorPropertiesBuilderImpl();
    }

    @Bean
    public RemoteExecutorFactory remoteExecutorFactory() {
        return new RemoteExecutorFactoryImpl();
    }

    @Bean("tableCleaningExecutor")
    public ThreadPoolTaskExecutor tableCleaningExecutor(ThreadPoolManager threadPoolManager,
            TableCleaningProperties properties) {
        // The sizes come from TableCleaningProperties rather than the fields above. The explicit
        // 10-second keep-alive lets idle threads above the core size exit quickly.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("table-cleaner")
                .corePoolSize(properties.getThreadCorePoolSize())
                .maxPoolSize(properties.getThreadMaximumPoolSize())
                .queueCapacity(properties.getThreadQueueCapacity())
                .keepAliveSeconds(10)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("observerOpsExecutor")
    public ThreadPoolTaskExecutor observerOpsExecutor(ThreadPoolManager threadPoolManager) {
        // This is the common pattern: the name labels the pool, and the three injected sizes are
        // passed through unchanged to ThreadPoolManager.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("observer-ops-executor")
                .corePoolSize(observerOpsCorePoolSize)
                .maxPoolSize(observerOpsMaxPoolSize)
                .queueCapacity(observerOpsQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("arbitrationOpsExecutor")
    public ThreadPoolTaskExecutor arbitrationOpsExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("arbitration-ops-executor")
                .corePoolSize(arbitrationOpsCorePoolSize)
                .maxPoolSize(arbitrationOpsMaxPoolSize)
                .queueCapacity(arbitrationOpsQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("obproxyOpsExecutor")
    public ThreadPoolTaskExecutor obproxyOpsExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("obproxy-ops-executor")
                .corePoolSize(obproxyOpsCorePoolSize)
                .maxPoolSize(obproxyOpsMaxPoolSize)
                .queueCapacity(obproxyOpsQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("hostOpsExecutor")
    public ThreadPoolTaskExecutor hostOpsExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("host-ops-executor")
                .corePoolSize(hostOpsCorePoolSize)
                .maxPoolSize(hostOpsMaxPoolSize)
                .queueCapacity(hostOpsQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean(name = "tenantOperationExecutor")
    public ThreadPoolTaskExecutor tenantOperationExecutor(ThreadPoolManager threadPoolManager) {
        // This is the only builder that adds awaitTerminationSeconds. The tenant pool can
        // therefore wait, by default up to 60 seconds, for running tasks when the pool shuts down.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("tenant-ops-executor")
                .corePoolSize(tenantOpsCorePoolSize)
                .maxPoolSize(tenantOpsMaxPoolSize)
                .queueCapacity(tenantOpsQueueCapacity)
                .awaitTerminationSeconds(tenantOpsAwaitTerminationSeconds)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("inspectionWriteReportExecutor")
    public ThreadPoolTaskExecutor inspectionWriteReportExecutor(ThreadPoolManager threadPoolManager) {
        // The keep-alive is 100 seconds, ten times the table-cleaning value. Idle extra threads
        // linger longer between bursts of report writing.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("inspection-write-report")
                .corePoolSize(inspectionCorePoolSize)
                .maxPoolSize(inspectionMaxPoolSize)
                .queueCapacity(inspectionQueueCapacity)
                .keepAliveSeconds(100)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean(name = "agentAlarmForkJoin", destroyMethod = "shutdown")
    public ForkJoinPool agentAlarmForkJoin(ThreadPoolManager threadPoolManager) {
        // The explicit destroyMethod makes the context call ForkJoinPool.shutdown when it closes.
        // Shutdown stops new submissions while tasks already submitted may still complete.
        return threadPoolManager.newForkJoinPool("get-agent-alarm-fork-join");
    }

    @Bean("extractRpmExecutor")
    public ThreadPoolTaskExecutor extractRpmExecutor(ThreadPoolManager threadPoolManager) {
        // Core and max are both 1, so RPM extraction tasks run one at a time. No queue capacity is
        // set, so the queue size is whatever TaskExecutorConfig defaults to.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("extract-rpm-executor")
                .corePoolSize(1)
                .maxPoolSize(1)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("bootstrapInstallerExecutor")
    public ThreadPoolTaskExecutor bootstrapInstallerExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("bootstrap-installer")
                .corePoolSize(bootstrapInstallerCorePoolSize)
                .maxPoolSize(bootstrapInstallerMaxPoolSize)
                .queueCapacity(bootstrapInstallerQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("precheckSyncExecutor")
    public ThreadPoolTaskExecutor precheckSyncExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("precheck-sync-executor")
                .corePoolSize(precheckSyncCorePoolSize)
                .maxPoolSize(precheckSyncMaxPoolSize)
                .queueCapacity(precheckSyncQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("precheckAsyncExecutor")
    public ThreadPoolTaskExecutor precheckAsyncExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("precheck-async-executor")
                .corePoolSize(precheckAsyncCorePoolSize)
                .maxPoolSize(precheckAsyncMaxPoolSize)
                .queueCapacity(precheckAsyncQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("precheckHostExecutor")
    public ThreadPoolTaskExecutor precheckHostExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("precheck-host-executor")
                .corePoolSize(precheckHostCorePoolSize)
                .maxPoolSize(precheckHostMaxPoolSize)
                .queueCapacity(precheckHostQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("knowledgeDocSplitExecutor")
    public ThreadPoolTaskExecutor knowledgeDocSplitExecutor(
            ThreadPoolManager threadPoolManager, AiPropertyManager aiPropertyManager) {
        // Both the thread count and the queue size come from AiPropertyManager and are read once,
        // when the bean is built. Later changes to those properties do not resize this pool.
        Integer concurrency = aiPropertyManager.getKnowledgeDocUploadConcurrency();
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("knowledge-doc-split")
                .corePoolSize(concurrency)
                .maxPoolSize(concurrency)
                .queueCapacity(aiPropertyManager.getKnowledgeDocUploadQueueCapacity())
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("knowledgeDocEmbeddingExecutor")
    public ThreadPoolTaskExecutor knowledgeDocEmbeddingExecutor(
            ThreadPoolManager threadPoolManager, AiPropertyManager aiPropertyManager) {
        // Core equals max here as well, so embedding runs on a fixed number of threads equal to
        // the configured embedding concurrency.
        Integer concurrency = aiPropertyManager.getKnowledgeDocEmbeddingConcurrency();
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("knowledge-doc-embedding")
                .corePoolSize(concurrency)
                .maxPoolSize(concurrency)
                .queueCapacity(aiPropertyManager.getKnowledgeDocEmbeddingQueueCapacity())
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("tenantResourceCacheExecutor")
    public ThreadPoolTaskExecutor tenantResourceCacheExecutor(ThreadPoolManager threadPoolManager) {
        // Both thread defaults are 10, so the cache-refresh pool stays at a fixed size of 10
        // unless it is configured otherwise.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("tenant-resource-cache-refresh")
                .corePoolSize(tenantResourceCacheCorePoolSize)
                .maxPoolSize(tenantResourceCacheMaxPoolSize)
                .queueCapacity(tenantResourceCacheQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("tenantCompactionExecutor")
    public ThreadPoolTaskExecutor tenantCompactionExecutor(ThreadPoolManager threadPoolManager) {
        // With the defaults, the compaction collector pool has core 10, max 20 and a 1000-entry
        // queue.
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("tenant-compaction-collector")
                .corePoolSize(tenantCompactionCorePoolSize)
                .maxPoolSize(tenantCompactionMaxPoolSize)
                .queueCapacity(tenantCompactionQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("batchReplaceArbitrationExecutor")
    public ThreadPoolTaskExecutor batchReplaceArbitrationExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("batch-replace-arbitration-executor")
                .corePoolSize(batchReplaceArbitrationCorePoolSize)
                .maxPoolSize(batchReplaceArbitrationMaxPoolSize)
                .queueCapacity(batchReplaceArbitrationQueueCapacity)
                .build();
        return threadPoolManager.newTaskExecutor(config);
    }

    @Bean("sopWorkerScheduler")
    public ThreadPoolTaskScheduler sopWorkerScheduler(ThreadPoolManager threadPoolManager) {
        // The scheduler has a single thread, so its scheduled tasks never run concurrently with
        // each other.
        return threadPoolManager.newTaskScheduler("sop-worker-scheduler", 1);
    }

    /**
     * The condition compares the property text with 'true', ignoring case, so "TRUE" also enables
     * it. Any other value skips this whole nested configuration and both of its beans.
     */
    @Configuration
    @ConditionalOnExpression("'${ocp.iam.rate-limit.enabled}'.equalsIgnoreCase('true')")
    class RateLimiterConfiguration {

        /**
         * Both internal API timeouts are in milliseconds and default to 1000, which is one second.
         * They are much shorter than the 30 seconds used by restTemplate.
         */
        @Value("${ocp.iam.rate-limit.internal-api.connect.timeout:1000}")
        private int apiConnectTimeoutMillis;

        @Value("${ocp.iam.rate-limit.internal-api.read.timeout:1000}")
        private int apiReadTimeoutMillis;

        /**
         * The default period is 3. The value is declared as Long to match the parameter it fills
         * in the facade constructor.
         */
        @Value("${ocp.iam.rate-limit.task.schedule.period:3}")
        private Long taskSchedulePeriodSec;

        /**
         * The port and SSL flag are read from the server's own settings and passed to the facade
         * unchanged.
         */
        @Value("${server.port:8080}")
        private int serverPort;

        @Value("${server.ssl.enabled:false}")
        private boolean sslEnabled;

        @Bean("rateLimitScheduler")
        public ThreadPoolTaskScheduler rateLimitScheduler(ThreadPoolManager threadPoolManager) {
            // This scheduler has two threads, in contrast to the single-threaded
            // sopWorkerScheduler.
            return threadPoolManager.newTaskScheduler("rate-limit-scheduler", 2);
        }

        /**
         * The facade is not created when ocp.env equals "oas", ignoring case. Two
         * ThreadPoolTaskScheduler beans exist, so Spring resolves the rateLimitScheduler parameter
         * by matching its name to the bean name. Renaming that parameter would make the injection
         * ambiguous.
         */
        @Bean("rateLimitFacadeService")
        @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
        public RateLimitFacadeService rateLimitFacadeService(
                RateLimitService rateLimitService,
                ThreadPoolTaskScheduler rateLimitScheduler,
                DistributedServiceManager serviceManager,
                InternalRpcProperty internalRpcProperty,
                LocalServer localServer) {
            // The arguments are positional. Connect timeout, read timeout, period, SSL flag and
            // port must stay in the constructor's order. Swapping the two int timeouts would still
            // compile.
            return new RateLimitFacadeServiceImpl(
                    rateLimitService,
                    rateLimitScheduler,
                    serviceManager,
                    internalRpcProperty,
                    apiConnectTimeoutMillis,
                    apiReadTimeoutMillis,
                    taskSchedulePeriodSec,
                    sslEnabled,
                    serverPort,
                    localServer
            );
        }

    }

}
