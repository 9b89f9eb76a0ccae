/*
 * Runs periodic host checks, each limited to the hosts that the Shard annotation assigns to the
 * current invocation through ShardContext. Most methods turn the shard into host ids with
 * getShardedHostIds, load those hosts through HostService, and keep only AVAILABLE, ONLINE and
 * OFFLINE ones. They then log the inner IPs and hand the list to HostCheckManager or
 * HostAgentService. Agent alarms use the shard entities directly without the status filter. The
 * CPU bind core check starts from the stored bind states and uses the shard only to narrow the
 * hosts. No state is kept between runs.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class HostSchedules {

    @Autowired
    private HostCheckManager hostCheckManager;

    @Autowired
    private HostService hostService;

    @Autowired
    private HostAgentService hostAgentService;

    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;

    @Shard(by = HostEntity.class)
    @Scheduled(fixedRateString = "${ocp.scheduled.check-host-status.interval.seconds:30}",
               initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void checkHostStatus() {
        // The ids form a Set, so repeated shard entries collapse and findHosts is called once for
        // the whole shard.
        Set<Long> shardedHostIds = getShardedHostIds();
        // Hosts in any other status are left out of this run; the same three-status list is built
        // again in four other methods, so a change to the checked statuses has to be made in each.
        List<HostStatus> statusList = Arrays.asList(HostStatus.AVAILABLE, HostStatus.ONLINE, HostStatus.OFFLINE);
        List<Host> hosts = hostService.findHosts(shardedHostIds).stream()
                .filter(h -> statusList.contains(h.getStatus()))
                .collect(Collectors.toList());
        log.info("Check host status schedule, hostIps={}", hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toList()));
        hostCheckManager.concurrentCheckHostsStatus(hosts);
    }

    @Shard(by = HostEntity.class)
    @Scheduled(fixedRateString = "${ocp.scheduled.check-host-agent.interval.seconds:30}",
               initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void checkHostAgentStatus() {
        Set<Long> shardedHostIds = getShardedHostIds();
        List<HostStatus> statusList = Arrays.asList(HostStatus.AVAILABLE, HostStatus.ONLINE, HostStatus.OFFLINE);
        List<Host> hosts = hostService.findHosts(shardedHostIds).stream()
                .filter(h -> statusList.contains(h.getStatus()))
                .collect(Collectors.toList());
        log.info("Check host agent status schedule, hostIps={}", hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toList()));
        hostCheckManager.concurrentCheckHostsAgentStatus(hosts);
    }

    @Shard(by = HostEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.refresh-agent-config.interval.seconds:600}",
               initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void refreshAgentConfig() {
        Set<Long> shardedHostIds = getShardedHostIds();
        List<HostStatus> statusList = Arrays.asList(HostStatus.AVAILABLE, HostStatus.ONLINE, HostStatus.OFFLINE);
        List<Host> hosts = hostService.findHosts(shardedHostIds).stream()
                .filter(h -> statusList.contains(h.getStatus()))
                .toList();
        log.info("Refresh all agent config, hostIps={}", hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toList()));
        // parallelStream spreads the refreshes over the common fork-join pool, one call per host
        // id in no set order, and forEach returns only after every call has finished, so the
        // completion log follows all of them.
        hosts.parallelStream().forEach(host -> hostAgentService.refreshHostAgentConfig(host.getId()));
        log.info("Refresh all agent config finished");
    }

    @Shard(by = HostEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.get-agent-alarms.interval.seconds:60}",
               initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void getHostAgentAlarms() {
        // Unlike the other methods, this one works on the raw shard entities, so every host in the
        // shard is polled whatever its status.
        List<HostEntity> hosts = ShardContext.getCurrentShard();
        log.info("Get host agent alarms, hostIps={}", hosts.stream().map(HostEntity::getInnerIpAddress).collect(Collectors.toList()));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        hosts.parallelStream().forEach(host -> {
            // Common-pool worker threads do not take on the scheduler thread's context class
            // loader, so each task sets the loader captured above before calling the service.
            Thread.currentThread().setContextClassLoader(loader);
            hostAgentService.getHostAgentAlarmsByHost(host.getId());
        });
        log.info("Get host agent alarms finished.");
    }

    /**
     * Waits 1800 seconds after startup before the first version check, then repeats 300 seconds
     * after each run ends.
     */
    @Shard(by = HostEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-host-version.interval.seconds:300}",
               initialDelay = 1800,
               timeUnit = TimeUnit.SECONDS)
    public void checkHostVersion() {
        Set<Long> shardedHostIds = getShardedHostIds();
        List<HostStatus> statusList = Arrays.asList(HostStatus.AVAILABLE, HostStatus.ONLINE, HostStatus.OFFLINE);
        List<Host> hosts = hostService.findHosts(shardedHostIds).stream()
                .filter(h -> statusList.contains(h.getStatus()))
                .collect(Collectors.toList());
        List<Long> hostIds = hosts.stream().map(Host::getId).collect(Collectors.toList());
        List<HostAgent> agents = hostAgentService.getHostAgentsByHostIds(hostIds);
        // A host with no agent gets no group here and so no entry in the map built below.
        Map<Long, List<HostAgent>> groupByHost = agents.stream().collect(Collectors.groupingBy(HostAgent::getHostId));
        Map<Long, OffsetDateTime> agentMaxInstallTimes = new HashMap<>();
        for (Long hostId : groupByHost.keySet()) {
            // Picks the agent installed most recently: host 7 with two agents installed at T1 and
            // then T2 ends up as 7 mapped to T2.
            Optional<HostAgent> maxInstallTimeAgent = groupByHost.get(hostId).stream()
                    .max(Comparator.comparing(HostAgent::getLastInstallTime));
            if (maxInstallTimeAgent.isPresent()) {
                agentMaxInstallTimes.put(hostId, maxInstallTimeAgent.get().getLastInstallTime());
            }
        }

        log.info("Check host version schedule, hostIps={}", hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toList()));
        hostCheckManager.concurrentCheckHostsVersion(hosts, agentMaxInstallTimes);
    }

    @Shard(by = HostEntity.class)
    @Scheduled(fixedRateString = "${ocp.scheduled.check-host-clockdiff.interval.seconds:30}",
               initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void checkHostClockDiff() {
        Set<Long> shardedHostIds = getShardedHostIds();
        List<HostStatus> statusList = Arrays.asList(HostStatus.AVAILABLE, HostStatus.ONLINE, HostStatus.OFFLINE);
        List<Host> hosts = hostService.findHosts(shardedHostIds).stream()
                .filter(h -> statusList.contains(h.getStatus()))
                .collect(Collectors.toList());
        log.info("Check host clockdiff schedule, hostIps={}", hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toList()));
        hostCheckManager.concurrentCheckHostsClockDiff(hosts);
    }

    @Shard(by = HostEntity.class)
    @Scheduled(fixedRateString = "${ocp.scheduled.check-bind-core.interval.seconds:30}",
               initialDelay = 120,
               timeUnit = TimeUnit.SECONDS)
    public void checkCpuBindCore() {
        Set<Long> shardedHostIds = getShardedHostIds();
        // All bind states are loaded, not only those of sharded hosts; with none stored, the
        // method returns before touching hosts or configs.
        List<CpuBindCoreServerStateEntity> stateEntities = cpuCoreBindDaoManager.findStatesAll();
        if (CollectionUtils.isEmpty(stateEntities)) {
            return;
        }
        // Several states can name the same server, so the IPs are deduplicated before the lookup.
        List<String> serverIps = stateEntities.stream().map(CpuBindCoreServerStateEntity::getServerIp)
                .distinct()
                .collect(Collectors.toList());
        // Hosts are matched by inner IP and then cut to the shard, so a server outside this shard
        // yields no host here even though its states stay in the grouping passed on below.
        List<Host> hosts = hostService.findByInnerIpAddressIn(serverIps).stream()
                .filter(h -> shardedHostIds.contains(h.getId()))
                .collect(Collectors.toList());
        log.info("Check server cpu bind core, hostIps={}", hosts.stream().map(Host::getInnerIpAddress).collect(Collectors.toList()));
        // 根据 configId 查询绑核配置
        List<Long> configIds = stateEntities.stream().map(CpuBindCoreServerStateEntity::getConfigId)
                .distinct()
                .collect(Collectors.toList());
        List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities =
                cpuCoreBindDaoManager.listCpuBindCoreConfigByIdIn(configIds);
        // Collectors.toMap throws IllegalStateException if two configs share an id.
        Map<Long, CpuBindCoreConfigEntity> configIdToConfigMap = cpuBindCoreConfigEntities.stream()
                .collect(Collectors.toMap(CpuBindCoreConfigEntity::getId, configEntity -> configEntity));
        // 根据唯一 configId 对状态分组
        Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> hostConfigMap =
                stateEntities.stream().collect(Collectors.groupingBy(stateEntity -> {
                    // groupingBy throws NullPointerException for a null key, so every configId in
                    // the states must resolve to a loaded config or the whole check fails.
                    return configIdToConfigMap.get(stateEntity.getConfigId());
                }));
        // Example: states for servers A and B under config 3 and server C under config 4 give two
        // keys, config 3 with the states of A and B and config 4 with the state of C, while hosts
        // holds only those of A, B and C that lie in this shard.
        hostCheckManager.concurrentCheckCpuBindCore(hosts, hostConfigMap);
    }

    private Set<Long> getShardedHostIds() {
        // The explicit type argument fixes the element type of the generic getCurrentShard so that
        // HostEntity::getId applies.
        return ShardContext.<HostEntity>getCurrentShard().stream().map(HostEntity::getId).collect(Collectors.toSet());
    }

}
