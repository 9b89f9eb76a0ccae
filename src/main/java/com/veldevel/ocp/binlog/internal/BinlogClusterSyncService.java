package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Reads whether each server runs from its host's agent; the cluster is ABNORMAL when one should but does not. */
@Slf4j
@Service
@RequiredArgsConstructor
public class BinlogClusterSyncService {

    private final BinlogClusterServiceImpl clusterService;
    private final BinlogClusterRepository clusterRepository;
    private final BinlogServerRepository serverRepository;
    private final HostAgentClient agent;

    /** Servers stopped or being installed are left as they are. */
    public void syncClusterStatus(Long clusterId) {
        BinlogClusterEntity cluster = clusterService.nullSafeGet(clusterId);
        List<BinlogServerEntity> servers = serverRepository.findByClusterIdOrderById(clusterId);
        for (BinlogServerEntity server : servers) {
            // Only RUNNING and ABNORMAL servers are checked, so an ABNORMAL server can return to
            // RUNNING.
            if (server.getStatus() == BinlogServerStatus.RUNNING || server.getStatus() == BinlogServerStatus.ABNORMAL) {
                boolean running;
                try {
                    // The service is named by port; port 8100 gives binlog_server_8100. A missing
                    // "running" field reads as false.
                    running = agent.post(server.getIp(), "service/status", Map.of("name", "binlog_server_"
                            + server.getPort())).path("running").asBoolean();
                } catch (RuntimeException e) {
                    log.warn("Binlog server {} status unknown: {}", server.getIp(), e.getMessage());
                    // An agent that cannot be reached counts as not running.
                    running = false;
                }
                server.setStatus(running ? BinlogServerStatus.RUNNING : BinlogServerStatus.ABNORMAL);
            }
        }
        serverRepository.saveAll(servers);
        // Any earlier cluster status, an operation status included, is replaced by ABNORMAL or
        // RUNNING.
        cluster.setStatus(servers.stream().anyMatch(s -> s.getStatus() == BinlogServerStatus.ABNORMAL)
                ? BinlogClusterStatus.ABNORMAL : BinlogClusterStatus.RUNNING);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
    }
}
