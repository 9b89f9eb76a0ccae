package com.veldevel.ocp.binlog.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Takes the instances' status and position from the status of each running server. */
@Slf4j
@Service
@RequiredArgsConstructor
public class BinlogInstanceSyncService {

    private final BinlogClusterServiceImpl clusterService;
    private final BinlogServerRepository serverRepository;
    private final BinlogInstanceRepository instanceRepository;
    private final BinlogServerClient client;

    public void syncInstances(Long clusterId) {
        BinlogClusterEntity cluster = clusterService.nullSafeGet(clusterId);
        for (BinlogServerEntity server : serverRepository.findByClusterIdOrderById(clusterId)) {
            if (server.getStatus() != BinlogServerStatus.RUNNING) {
                continue;
            }
            Map<String, JsonNode> reported = new HashMap<>();
            try {
                client.get(server, clusterService.password(cluster), "/api/v1/status").path("instances")
                        .forEach(i -> reported.put(i.path("name").asText(), i));
            } catch (OcpException e) {
                log.warn("Binlog server {} status unknown: {}", server.getIp(), e.getMessage());
            }
            List<BinlogInstanceEntity> instances = instanceRepository.findByServerId(server.getId());
            for (BinlogInstanceEntity instance : instances) {
                JsonNode node = reported.get(instance.getName());
                if (node != null) {
                    instance.setStatus(BinlogInstanceStatus.valueOf(node.path("status").asText()));
                    instance.setPosition(node.path("position").asLong());
                } else if (instance.getStatus() != BinlogInstanceStatus.CREATING) {
                    instance.setStatus(BinlogInstanceStatus.ABNORMAL);
                }
            }
            instanceRepository.saveAll(instances);
        }
    }
}
