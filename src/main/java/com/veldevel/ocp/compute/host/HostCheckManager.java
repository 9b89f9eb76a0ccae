/*
 * Checks hosts in parallel on one fixed thread pool by asking each host's agent for its status or
 * host info and writing what it learns back to the metadata. Each public check hands a per-host
 * action to forEach, which runs one task per host on the shared executor, logs and swallows a
 * RuntimeException from any single host, and blocks the caller until every host is done. Host
 * records change only through update, which reloads the entity by id and saves it only when the
 * change altered it. The CPU binding check writes binding server states through
 * cpuCoreBindDaoManager instead of host records.
 */
package com.veldevel.ocp.compute.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;

/** The periodic checks of hosts through their agents; a failure on one host does not stop the others. */
@Slf4j
@Component
public class HostCheckManager {

    private final HostRepository hostRepository;
    private final HostAgentClient agentClient;
    private final CpuCoreBindDaoManager cpuCoreBindDaoManager;
    /**
     * Shared by all checks; its size, from ocp.host.check.pool-size (default 8), bounds how many
     * hosts are checked at the same time.
     */
    private final ExecutorService executor;

    public HostCheckManager(HostRepository hostRepository, HostAgentClient agentClient,
            CpuCoreBindDaoManager cpuCoreBindDaoManager, @Value("${ocp.host.check.pool-size:8}") int poolSize) {
        this.hostRepository = hostRepository;
        this.agentClient = agentClient;
        this.cpuCoreBindDaoManager = cpuCoreBindDaoManager;
        this.executor = Executors.newFixedThreadPool(poolSize, new CustomizableThreadFactory("host-check-"));
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running checks and drops queued ones when the bean is destroyed.
        executor.shutdownNow();
    }

    /** A host whose agent answers is ONLINE (STOPPED if stopped through it), else OFFLINE. */
    public void concurrentCheckHostsStatus(List<Host> hosts) {
        forEach(hosts, "status", host -> {
            HostStatus status;
            try {
                JsonNode answer = agentClient.get(host.getInnerIpAddress(), "agent/status");
                // A missing hostStopped field reads as false. A host whose agent answers keeps
                // AVAILABLE if it already has it; otherwise it becomes ONLINE, so a host recorded
                // OFFLINE that answers with hostStopped false turns ONLINE.
                status = answer.path("hostStopped").asBoolean() ? HostStatus.STOPPED
                        : host.getStatus() == HostStatus.AVAILABLE ? HostStatus.AVAILABLE : HostStatus.ONLINE;
            } catch (RuntimeException e) {
                log.info("Host {} does not answer: {}", host.getInnerIpAddress(), e.getMessage());
                status = HostStatus.OFFLINE;
            }
            // Effectively final copy of status so the lambda below can use it.
            HostStatus newStatus = status;
            update(host, entity -> entity.setStatus(newStatus));
        });
    }

    /** Records what the agent says of itself, or UNREACHABLE. */
    public void concurrentCheckHostsAgentStatus(List<Host> hosts) {
        forEach(hosts, "agent status", host -> {
            String status;
            try {
                status = agentClient.get(host.getInnerIpAddress(), "agent/status").path("status").asText();
            } catch (RuntimeException e) {
                status = "UNREACHABLE";
            }
            String newStatus = status;
            update(host, entity -> entity.setAgentStatus(newStatus));
        });
    }

    /** Records the agent's version; warns when someone else installed it after the program's last install. */
    public void concurrentCheckHostsVersion(List<Host> hosts, Map<Long, OffsetDateTime> installTimes) {
        forEach(hosts, "version", host -> {
            // No catch here: an unreachable agent throws to forEach, which logs it and leaves the
            // stored version untouched.
            JsonNode status = agentClient.get(host.getInnerIpAddress(), "agent/status");
            // A missing version field gives null, so the stored version is cleared.
            String version = status.path("version").asText(null);
            OffsetDateTime recorded = installTimes.get(host.getId());
            // installTime is compared as epoch milliseconds, and a missing value reads as 0. For
            // example, a recorded install at 1000 ms and an agent installTime of 1500 ms logs the
            // warning. The version is recorded either way.
            if (recorded != null && status.path("installTime").asLong(0) > recorded.toInstant().toEpochMilli()) {
                log.warn("Agent {} on host {} was installed after the last install recorded ({})", version,
                        host.getInnerIpAddress(), recorded);
            }
            update(host, entity -> entity.setAgentVersion(version));
        });
    }

    /** Records how far the host's clock is from this server's (host minus here, in ms). */
    public void concurrentCheckHostsClockDiff(List<Host> hosts) {
        forEach(hosts, "clock", host -> {
            long before = System.currentTimeMillis();
            long hostTime = agentClient.get(host.getInnerIpAddress(), "agent/status").path("currentTime").asLong();
            // Uses the midpoint of the request's start and end as the local time the agent read
            // its clock. With before 1000, end 1200 and host time 1150, the midpoint is 1100 and
            // the diff is 50. A missing currentTime reads as 0 and yields a large negative diff.
            long diff = hostTime - (before + System.currentTimeMillis()) / 2;
            update(host, entity -> entity.setClockDiffMillis(diff));
        });
    }

    /** Sets each server state to BOUND when the host has every core of its binding, else INVALID. */
    public void concurrentCheckCpuBindCore(List<Host> hosts,
            Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> statesByConfig) {
        forEach(hosts, "cpu binding", host -> {
            // A missing cpuCount reads as 0, which makes every matching state INVALID.
            int cpuCount = agentClient.get(host.getInnerIpAddress(), "host/info").path("cpuCount").asInt();
            // Only states whose server IP is this host's address are touched, and UNBOUND states
            // are left as they are.
            statesByConfig.forEach((config, states) -> states.stream()
                    .filter(s -> host.getInnerIpAddress().equals(s.getServerIp()) && !"UNBOUND".equals(s.getState()))
                    .forEach(state -> {
                        // Cores are numbered from 0, so the highest bound core must be below the
                        // core count. For "0-3,6" the max is 6, which needs at least 7 CPUs. A
                        // null config is INVALID.
                        boolean fits = config != null && maxCore(config.getCpuCores()) < cpuCount;
                        state.setState(fits ? "BOUND" : "INVALID");
                        state.setCheckTime(OffsetDateTime.now());
                        cpuCoreBindDaoManager.saveState(state);
                    }));
        });
    }

    /** The highest core of a list such as "0-3,6". */
    public static int maxCore(String cores) {
        int max = -1;
        for (String part : cores.split(",")) {
            String[] range = part.trim().split("-");
            // Takes the last number of each part, so "0-3" contributes 3 and "6" contributes 6. A
            // non-numeric part throws NumberFormatException, which forEach logs as a failed check
            // of that host.
            max = Math.max(max, Integer.parseInt(range[range.length - 1].trim()));
        }
        return max;
    }

    private void forEach(List<Host> hosts, String check, Consumer<Host> action) {
        // One future per host, joined together. Each action's RuntimeException is caught inside,
        // so join does not fail because of one host, and an empty list returns at once.
        CompletableFuture.allOf(hosts.stream().map(host -> CompletableFuture.runAsync(() -> {
            try {
                action.accept(host);
            } catch (RuntimeException e) {
                log.warn("Check of {} of host {} failed: {}", check, host.getInnerIpAddress(), e.getMessage());
            }
        }, executor)).toArray(CompletableFuture[]::new)).join();
    }

    /** Applies the change to the host's current record and saves it when it changed anything. */
    private void update(Host host, Consumer<HostEntity> change) {
        // Reloads the current record by id; if the host is gone, nothing happens.
        hostRepository.findById(host.getId()).ifPresent(entity -> {
            String before = entity.toString();
            change.accept(entity);
            // Compares toString before and after the change, so an unchanged value leaves
            // updateTime alone and skips the save.
            if (!Objects.equals(before, entity.toString())) {
                entity.setUpdateTime(OffsetDateTime.now());
                hostRepository.save(entity);
            }
        });
    }
}
