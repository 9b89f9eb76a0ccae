/*
 * Builds the beans for syncing hosts from a CMDB: a task executor and a task scheduler from the
 * shared thread pool manager, and a CmdbConfig filled from the bound properties. The
 * CmdbSyncManager takes all three plus the host, cluster and distributed services, and an event
 * listener wraps that manager. The whole class is active only when both conditions in its
 * expression hold, and it is marked for removal.
 */
package com.veldevel.ocp.server.common.config;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.cmdb.CmdbSyncManager;
import com.veldevel.ocp.service.cmdb.event.CmdbSyncEventListener;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Deprecated(forRemoval = true)
@Configuration
@ConditionalOnExpression("'${ocp.env:}'.equalsIgnoreCase('alibaba') "
        + "&& '${ocp.cmdb.sync.enabled:false}'.equalsIgnoreCase('true')")
@RefreshScope
@Getter
@Setter
public class CmdbConfiguration {

    /**
     * Properties without a default after the colon, like this one and the ones that follow up to
     * pes, must be set whenever the class is active, or resolving the placeholder fails at
     * startup.
     */
    @Value("${ocp.cmdb.employee.id}")
    private String employeeId;

    @Value("${ocp.cmdb.employee.nickname}")
    private String employeeNickname;

    @Value("${ocp.cmdb.host}")
    private String host;

    @Value("${ocp.cmdb.account}")
    private String account;

    @Value("${ocp.cmdb.accessKey}")
    private String accessKey;

    @Value("${ocp.cmdb.appName}")
    private String appName;

    @Value("${ocp.cmdb.schemaName}")
    private String schemaName;

    @Value("${ocp.cmdb.pes}")
    private List<String> pes;

    /**
     * From here on, each property has a default after the colon, which is used when the property
     * is absent.
     */
    @Value("${ocp.cmdb.ssh.user:admin}")
    private String sshUser;

    @Value("${ocp.cmdb.employeeGroupNames:}")
    private List<String> employeeGroupNames;

    @Value("${ocp.cmdb.sync.interval:60}")
    private Integer syncInterval;

    @Value("${ocp.cmdb.connect.timeout:5}")
    private Integer connectTimeout;

    @Value("${ocp.cmdb.read.timeout:30}")
    private Integer readTimeout;

    @Value("${ocp.cmdb.sync.app-groups:}")
    private List<String> syncAppGroups;

    @Value("${ocp.cmdb.buffer.appGroup:}")
    private String bufferAppGroup;

    @Value("${ocp.cmdb.sync.task.executor.core-pool-size:20}")
    private Integer syncExecutorCorePoolSize;

    @Value("${ocp.cmdb.sync.task.executor.max-pool-size:50}")
    private Integer syncExecutorMaxPoolSize;

    /**
     * The defaults give 20 core and 50 maximum threads with a queue capacity of 0; these three
     * values feed the executor built below.
     */
    @Value("${ocp.cmdb.sync.task.executor.queue-capacity:0}")
    private Integer syncExecutorQueueCapacity;

    @Bean("cmdbSyncTaskExecutor")
    public ThreadPoolTaskExecutor cmdbSyncTaskExecutor(ThreadPoolManager threadPoolManager) {
        // Keep-alive is fixed at 600 seconds, ten minutes, rather than read from a property.
        TaskExecutorConfig executorConfig = TaskExecutorConfig.builder().name("cmdb-task-executor")
                .corePoolSize(syncExecutorCorePoolSize).maxPoolSize(syncExecutorMaxPoolSize)
                .queueCapacity(syncExecutorQueueCapacity).keepAliveSeconds(600).build();
        return threadPoolManager.newTaskExecutor(executorConfig);
    }

    @Bean("cmdbSyncHostScheduler")
    public ThreadPoolTaskScheduler cmdbSyncHostScheduler(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskScheduler("cmdb-sync-host-info", 3);
    }

    /**
     * Wires the executor, the scheduler and the CmdbConfig from this class into the manager;
     * DependsOn makes the container create cmdbConfig before this bean.
     */
    @Bean
    @DependsOn("cmdbConfig")
    public CmdbSyncManager cmdbSyncManager(ThreadPoolTaskExecutor cmdbSyncTaskExecutor,
            ThreadPoolTaskScheduler cmdbSyncHostScheduler,
            DistributedServiceManager serviceManager,
            HostService hostService,
            ClusterDaoManager clusterDaoManager,
            CmdbConfig cmdbConfig) {
        return new CmdbSyncManager(cmdbConfig, cmdbSyncTaskExecutor, cmdbSyncHostScheduler, serviceManager,
                hostService, clusterDaoManager);
    }

    /**
     * The listener is built around the same manager instance created above.
     */
    @Bean
    public CmdbSyncEventListener cmdbSyncEventListener(CmdbSyncManager cmdbSyncManager) {
        return new CmdbSyncEventListener(cmdbSyncManager);
    }

    @Bean
    public CmdbConfig cmdbConfig() {
        // Copies each bound field into a fresh CmdbConfig when the bean is created; later changes
        // to these fields through the setters do not reach an object already built.
        CmdbConfig cmdbConfig = new CmdbConfig();
        cmdbConfig.setEmployeeId(employeeId);
        cmdbConfig.setEmployeeNickname(employeeNickname);
        cmdbConfig.setHost(host);
        cmdbConfig.setAccount(account);
        cmdbConfig.setAccessKey(accessKey);
        cmdbConfig.setAppName(appName);
        cmdbConfig.setSchemaName(schemaName);
        cmdbConfig.setPes(pes);
        cmdbConfig.setEmployeeGroupNames(employeeGroupNames);
        cmdbConfig.setSyncInterval(syncInterval);
        cmdbConfig.setConnectTimeout(connectTimeout);
        cmdbConfig.setReadTimeout(readTimeout);
        cmdbConfig.setSshUser(sshUser);
        cmdbConfig.setSyncAppGroups(syncAppGroups);
        cmdbConfig.setBufferAppGroup(bufferAppGroup);
        return cmdbConfig;
    }

}
