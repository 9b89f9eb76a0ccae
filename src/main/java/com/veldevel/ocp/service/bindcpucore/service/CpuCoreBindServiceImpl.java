package com.veldevel.ocp.service.bindcpucore.service;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;
import com.veldevel.ocp.service.bindcpucore.task.ApplyCpuBindCoreSubtask;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** A server's binding is a file of its cores, written and read back through its host's agent. */
@Service
public class CpuCoreBindServiceImpl implements CpuCoreBindService {

    static final String BOUND = "BOUND";
    static final String UNBOUND = "UNBOUND";
    static final String INVALID = "INVALID";

    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private HostAgentClient hostAgentClient;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Override
    public TaskInstance createObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        List<ObServerEntity> servers = servers(cluster, request.getServerIds());
        checkNotBound(cluster, servers, null);
        CpuBindCoreConfigEntity config = new CpuBindCoreConfigEntity();
        config.setObClusterId(id);
        config.setCpuCores(request.getCpuCores());
        Long configId = cpuCoreBindDaoManager.saveConfig(config).getId();
        servers.forEach(server -> addState(configId, server));
        return submit(cluster, "Bind CPU cores of cluster ");
    }

    /** Changes a binding's cores and, with serverIds, its servers: those taken out are unbound at once. */
    @Override
    public TaskInstance modifyObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        CpuBindCoreConfigEntity config = cpuCoreBindDaoManager.listConfigs(id).stream()
                .filter(c -> c.getId().equals(request.getConfigId())).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CPU_BIND_CORE_NOT_FOUND, cluster.getName(),
                        "binding " + request.getConfigId()));
        config.setCpuCores(request.getCpuCores());
        cpuCoreBindDaoManager.saveConfig(config);
        if (request.getServerIds() != null) {
            List<ObServerEntity> servers = servers(cluster, request.getServerIds());
            checkNotBound(cluster, servers, config.getId());
            Set<Long> wanted = servers.stream().map(ObServerEntity::getId).collect(Collectors.toSet());
            Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id);
            for (ObServerEntity server : clusterDaoManager.listServers(id)) {
                CpuBindCoreServerStateEntity state = states.get(server.getId());
                if (state == null && wanted.contains(server.getId())) {
                    addState(config.getId(), server);
                } else if (state != null && state.getConfigId().equals(config.getId())
                        && !wanted.contains(server.getId())) {
                    hostAgentClient.writeFile(server.getIp(), bindingPath(server), null);
                    cpuCoreBindDaoManager.deleteState(state);
                }
            }
        }
        return submit(cluster, "Modify CPU binding of cluster ");
    }

    @Override
    public List<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(Long id) {
        clusterDaoManager.nullSafeGetCluster(id);
        Map<Long, List<Long>> serverIds = cpuCoreBindDaoManager.listStates(id).stream()
                .collect(Collectors.groupingBy(CpuBindCoreServerStateEntity::getConfigId,
                        Collectors.mapping(CpuBindCoreServerStateEntity::getServerId, Collectors.toList())));
        return cpuCoreBindDaoManager.listConfigs(id).stream().map(config -> {
            BindCpuCoreConfigInfo info = new BindCpuCoreConfigInfo();
            info.setId(config.getId());
            info.setCpuCores(config.getCpuCores());
            info.setServerIds(serverIds.getOrDefault(config.getId(), List.of()));
            return info;
        }).toList();
    }

    @Override
    public List<ServerBindCoreState> getObServerBindCoreState(Long id) {
        clusterDaoManager.nullSafeGetCluster(id);
        Map<Long, String> cores = cores(id);
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id);
        return clusterDaoManager.listServers(id).stream().map(server -> {
            ServerBindCoreState model = new ServerBindCoreState();
            model.setServerId(server.getId());
            model.setIp(server.getIp());
            model.setPort(server.getPort());
            model.setZoneName(server.getZoneName());
            CpuBindCoreServerStateEntity state = states.get(server.getId());
            model.setState(state == null ? UNBOUND : state.getState());
            if (state != null) {
                model.setConfigId(state.getConfigId());
                model.setCpuCores(cores.get(state.getConfigId()));
                model.setCheckTime(state.getCheckTime());
            }
            return model;
        }).toList();
    }

    /** Binds the servers to the cores of their bindings, or unbinds them, at once. */
    @Override
    public void batchSwitchBindCoreState(Long id, SwitchBindCoreStateRequest request) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        List<ObServerEntity> servers = servers(cluster, request.getServerIds());
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id);
        List<Long> unbound = servers.stream().map(ObServerEntity::getId).filter(s -> !states.containsKey(s)).toList();
        ExceptionUtils.notFound(unbound.isEmpty(), ErrorCodes.OB_CPU_BIND_CORE_NOT_FOUND, cluster.getName(),
                "servers " + unbound);
        Map<Long, String> cores = cores(id);
        for (ObServerEntity server : servers) {
            CpuBindCoreServerStateEntity state = states.get(server.getId());
            apply(server, state, cores.get(state.getConfigId()), request.getBind());
        }
    }

    /** Applies the cluster's bindings, switched-off ones staying unbound; run by ApplyCpuBindCoreSubtask. */
    public void applyBindings(Long clusterId, TaskContext context) {
        Map<Long, String> cores = cores(clusterId);
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(clusterId);
        for (ObServerEntity server : clusterDaoManager.listServers(clusterId)) {
            CpuBindCoreServerStateEntity state = states.get(server.getId());
            if (state != null) {
                apply(server, state, cores.get(state.getConfigId()), !UNBOUND.equals(state.getState()));
                context.log("server {}:{} bound to cores {}: {}", server.getIp(), server.getPort(),
                        cores.get(state.getConfigId()), state.getState());
            }
        }
    }

    /** Writes (or deletes, unbinding or too few cores) the binding file; the state from what is read back. */
    private void apply(ObServerEntity server, CpuBindCoreServerStateEntity state, String cores, boolean bind) {
        String path = bindingPath(server);
        boolean fits = bind && HostCheckManager.maxCore(cores)
                < hostAgentClient.get(server.getIp(), "host/info").path("cpuCount").asInt();
        hostAgentClient.writeFile(server.getIp(), path, fits ? cores : null);
        String reported = hostAgentClient.readFile(server.getIp(), path);
        state.setState(bind && !fits ? INVALID : cores.equals(reported) ? BOUND : UNBOUND);
        state.setCheckTime(OffsetDateTime.now());
        cpuCoreBindDaoManager.saveState(state);
    }

    private static String bindingPath(ObServerEntity server) {
        return server.getHomePath() + "/etc/cpu_bind_core";
    }

    /** The cluster's servers of the ids, all of them when ids is null or empty. */
    private List<ObServerEntity> servers(ObClusterEntity cluster, List<Long> ids) {
        List<ObServerEntity> servers = clusterDaoManager.listServers(cluster.getId());
        if (ids == null || ids.isEmpty()) {
            return servers;
        }
        Set<Long> known = servers.stream().map(ObServerEntity::getId).collect(Collectors.toSet());
        List<Long> unknown = ids.stream().filter(i -> !known.contains(i)).toList();
        ExceptionUtils.notFound(unknown.isEmpty(), ErrorCodes.OB_CLUSTER_SERVER_NOT_FOUND, cluster.getName(), unknown);
        return servers.stream().filter(s -> ids.contains(s.getId())).toList();
    }

    /** Refuses servers that are under a binding other than configId. */
    private void checkNotBound(ObClusterEntity cluster, List<ObServerEntity> servers, Long configId) {
        Set<Long> ids = servers.stream().map(ObServerEntity::getId).collect(Collectors.toSet());
        List<Long> bound = cpuCoreBindDaoManager.listStates(cluster.getId()).stream()
                .filter(s -> !s.getConfigId().equals(configId) && ids.contains(s.getServerId()))
                .map(CpuBindCoreServerStateEntity::getServerId).toList();
        ExceptionUtils.illegalArgs(bound.isEmpty(), ErrorCodes.OB_CPU_BIND_CORE_SERVER_BOUND, cluster.getName(), bound);
    }

    private void addState(Long configId, ObServerEntity server) {
        CpuBindCoreServerStateEntity state = new CpuBindCoreServerStateEntity();
        state.setConfigId(configId);
        state.setServerId(server.getId());
        state.setServerIp(server.getIp());
        state.setState(BOUND);
        cpuCoreBindDaoManager.saveState(state);
    }

    private Map<Long, String> cores(Long clusterId) {
        return cpuCoreBindDaoManager.listConfigs(clusterId).stream()
                .collect(Collectors.toMap(CpuBindCoreConfigEntity::getId, CpuBindCoreConfigEntity::getCpuCores));
    }

    private Map<Long, CpuBindCoreServerStateEntity> statesByServer(Long clusterId) {
        return cpuCoreBindDaoManager.listStates(clusterId).stream()
                .collect(Collectors.toMap(CpuBindCoreServerStateEntity::getServerId, Function.identity()));
    }

    private TaskInstance submit(ObClusterEntity cluster, String name) {
        return taskInstanceManager.submit(name + cluster.getName(), Map.of("clusterId", cluster.getId()),
                List.of(ApplyCpuBindCoreSubtask.class));
    }

    @Override
    public TaskInstance createObProxyCpuCoreBindConfig(Long id, BindCpuCoreRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance modifyObProxyCpuCoreBindConfig(Long id, BindCpuCoreRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public BindCpuCoreConfigInfo getObProxyCpuCoreBindConfig(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<ServerBindCoreState> getObProxyServerBindCoreState(Long id) {
        throw new UnsupportedOperationException("not yet");
    }
}
