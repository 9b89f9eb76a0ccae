package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogServerOperationService;
import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** One server's operations, each a task on that server alone; the cluster keeps its status. */
@Service
@RequiredArgsConstructor
public class BinlogServerOperationServiceImpl implements BinlogServerOperationService {

    private final BinlogClusterOperationServiceImpl clusterOperations;
    private final BinlogServerRepository serverRepository;
    private final BinlogInstanceRepository instanceRepository;
    private final HostService hostService;
    private final BinlogServersSubtask subtask;

    @Override
    public TaskInstance addBinlogServer(Long clusterId, AddBinlogServerRequest request) {
        BinlogClusterEntity cluster = clusterOperations.nullSafeGetIdle(clusterId);
        List<Long> taken = serverRepository.findByClusterIdOrderById(clusterId).stream()
                .map(BinlogServerEntity::getHostId).toList();
        ExceptionUtils.illegalArgs(request.getHostIds().stream().noneMatch(taken::contains),
                "a host already carries a server of binlog cluster " + clusterId);
        var hosts = request.getHostIds().stream().distinct().map(hostService::nullSafeGetHostEntity).toList();
        return subtask.submit("Add servers to", cluster, subtask.newServers(cluster, hosts), "install,start", null,
                null);
    }

    @Override
    public TaskInstance deleteBinlogServer(Long clusterId, Long serverId) {
        BinlogServerEntity server = nullSafeGetServer(clusterId, serverId);
        ExceptionUtils.illegalArgs(instanceRepository.findByServerId(serverId).isEmpty(),
                "binlog server " + server.getIp() + " has instances");
        return operate(server, "Delete server of", "delete");
    }

    @Override
    public TaskInstance startBinlogServer(Long clusterId, Long serverId) {
        return operate(nullSafeGetServer(clusterId, serverId), "Start server of", "start");
    }

    @Override
    public TaskInstance stopBinlogServer(Long clusterId, Long serverId) {
        return operate(nullSafeGetServer(clusterId, serverId), "Stop server of", "stop");
    }

    private TaskInstance operate(BinlogServerEntity server, String name, String steps) {
        return subtask.submit(name, clusterOperations.nullSafeGetIdle(server.getClusterId()), List.of(server), steps,
                null, null);
    }

    private BinlogServerEntity nullSafeGetServer(Long clusterId, Long serverId) {
        return serverRepository.findById(serverId).filter(s -> s.getClusterId().equals(clusterId)).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "binlog server " + serverId));
    }
}
