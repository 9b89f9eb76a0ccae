/*
 * Keeps CPU-core bindings for OB servers and obproxy servers: a config holds a core list, and each
 * bound server has a state row pointing at it. Create and modify only change these rows, then
 * submit a task whose ApplyCpuBindCoreSubtask calls back into applyBindings;
 * batchSwitchBindCoreState acts on hosts at once. Every host change goes through apply, which
 * writes the cores or null through the host agent, reads the file back and stores the resulting
 * state. Proxy bindings carry OB_PROXY and keep the obproxy cluster id in the cluster id field.
 */
package com.veldevel.ocp.service.bindcpucore.service;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.ObproxyServersSubtask;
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

    /**
     * Stored state values. BOUND means the file read back matches the cores; UNBOUND means it does
     * not or the server was switched off; INVALID means binding was asked but the cores do not fit
     * the host's CPU count.
     */
    static final String BOUND = "BOUND";
    static final String UNBOUND = "UNBOUND";
    static final String INVALID = "INVALID";
    /**
     * Resource type of obproxy bindings; OB server bindings are created without one and are looked
     * up with a null resource type.
     */
    static final String OB_PROXY = "OB_PROXY";

    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private HostAgentClient hostAgentClient;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    /**
     * Used here only to look up obproxy clusters by id.
     */
    @Autowired
    private ObproxyServersSubtask obproxyServers;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Override
    public TaskInstance createObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // Null or empty serverIds binds every server of the cluster.
        List<ObServerEntity> servers = servers(cluster, request.getServerIds());
        // A null configId makes a state under any binding count as taken, so each server belongs
        // to at most one binding.
        checkNotBound(cluster, servers, null);
        CpuBindCoreConfigEntity config = new CpuBindCoreConfigEntity();
        config.setObClusterId(id);
        config.setCpuCores(request.getCpuCores());
        // The saved config supplies the id the new states point to.
        Long configId = cpuCoreBindDaoManager.saveConfig(config).getId();
        servers.forEach(server -> addState(configId, server.getId(), server.getIp()));
        // submit puts only clusterId in the task context, so the task takes the OB server path of
        // applyBindings.
        return submit(cluster, "Bind CPU cores of cluster ");
    }

    /** Changes a binding's cores and, with serverIds, its servers. */
    @Override
    public TaskInstance modifyObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // The binding must be one of this cluster's OB server bindings; a config id from another
        // cluster is reported as not found.
        CpuBindCoreConfigEntity config = cpuCoreBindDaoManager.listConfigs(id, null).stream()
                .filter(c -> c.getId().equals(request.getConfigId())).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CPU_BIND_CORE_NOT_FOUND, cluster.getName(),
                        "binding " + request.getConfigId()));
        // Null leaves membership alone, while an empty list selects every server of the cluster
        // through servers().
        if (request.getServerIds() != null) {
            List<ObServerEntity> servers = servers(cluster, request.getServerIds());
            // Excluding this binding's own id lets it keep the servers it already has.
            checkNotBound(cluster, servers, config.getId());
            Set<Long> wanted = servers.stream().map(ObServerEntity::getId).collect(Collectors.toSet());
            Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id, null);
            // Sorts each cluster server into one case. Example: wanted is {1,2} and this binding
            // has states for 2 and 3. Then 1 gets a new state, 2 is kept, and 3 is cleared and
            // dropped. A server under another binding is never touched.
            for (ObServerEntity server : clusterDaoManager.listServers(id)) {
                CpuBindCoreServerStateEntity state = states.get(server.getId());
                if (state == null && wanted.contains(server.getId())) {
                    addState(config.getId(), server.getId(), server.getIp());
                } else if (state != null && state.getConfigId().equals(config.getId())
                        && !wanted.contains(server.getId())) {
                    // The host file is cleared before the state row goes, using the same null
                    // content apply writes when unbinding.
                    hostAgentClient.writeFile(server.getIp(), bindingPath(server), null);
                    cpuCoreBindDaoManager.deleteState(state);
                }
            }
        }
        // New cores reach kept servers only when the task applies them; until then their stored
        // state keeps the old check result.
        config.setCpuCores(request.getCpuCores());
        cpuCoreBindDaoManager.saveConfig(config);
        return submit(cluster, "Modify CPU binding of cluster ");
    }

    @Override
    public List<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(Long id) {
        clusterDaoManager.nullSafeGetCluster(id);
        return configs(id, null);
    }

    private List<BindCpuCoreConfigInfo> configs(Long id, String resourceType) {
        // Server ids grouped by binding id. For example, states (config 7, server 1) and (7, 2)
        // give {7: [1, 2]}.
        Map<Long, List<Long>> serverIds = cpuCoreBindDaoManager.listStates(id, resourceType).stream()
                .collect(Collectors.groupingBy(CpuBindCoreServerStateEntity::getConfigId,
                        Collectors.mapping(CpuBindCoreServerStateEntity::getServerId, Collectors.toList())));
        return cpuCoreBindDaoManager.listConfigs(id, resourceType).stream().map(config -> {
            BindCpuCoreConfigInfo info = new BindCpuCoreConfigInfo();
            info.setId(config.getId());
            info.setCpuCores(config.getCpuCores());
            // A binding with no servers left shows an empty list.
            info.setServerIds(serverIds.getOrDefault(config.getId(), List.of()));
            return info;
        }).toList();
    }

    @Override
    public List<ServerBindCoreState> getObServerBindCoreState(Long id) {
        clusterDaoManager.nullSafeGetCluster(id);
        // Read from the metadb only; no host is contacted, so the states reflect the last apply.
        Map<Long, String> cores = cores(id, null);
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id, null);
        // Every server of the cluster is listed, bound or not.
        return clusterDaoManager.listServers(id).stream().map(server -> {
            ServerBindCoreState model = state(server.getId(), server.getIp(), server.getPort(), states, cores);
            model.setZoneName(server.getZoneName());
            return model;
        }).toList();
    }

    private static ServerBindCoreState state(Long serverId, String ip, Integer port,
            Map<Long, CpuBindCoreServerStateEntity> states, Map<Long, String> cores) {
        ServerBindCoreState model = new ServerBindCoreState();
        model.setServerId(serverId);
        model.setIp(ip);
        model.setPort(port);
        CpuBindCoreServerStateEntity state = states.get(serverId);
        // A server with no state row shows UNBOUND and leaves configId, cpuCores and checkTime
        // null.
        model.setState(state == null ? UNBOUND : state.getState());
        if (state != null) {
            model.setConfigId(state.getConfigId());
            model.setCpuCores(cores.get(state.getConfigId()));
            model.setCheckTime(state.getCheckTime());
        }
        return model;
    }

    /** Binds the servers to the cores of their bindings, or unbinds them, at once. */
    @Override
    public void batchSwitchBindCoreState(Long id, SwitchBindCoreStateRequest request) {
        // The id is first tried as an obproxy cluster. Only when every requested server id has a
        // proxy state is the call handled as a proxy switch.
        Map<Long, CpuBindCoreServerStateEntity> proxies = statesByServer(id, OB_PROXY);
        if (!proxies.isEmpty() && !request.getServerIds().isEmpty()
                && proxies.keySet().containsAll(request.getServerIds())) {
            // States go in request order with the requested flag, overriding each stored switch.
            applyProxies(id, request.getServerIds().stream().map(proxies::get).toList(), request.getBind());
            return;
        }
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        List<ObServerEntity> servers = servers(cluster, request.getServerIds());
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id, null);
        // Every requested server must already have a binding; one without fails the whole call
        // before any host is touched.
        List<Long> unbound = servers.stream().map(ObServerEntity::getId).filter(s -> !states.containsKey(s)).toList();
        ExceptionUtils.notFound(unbound.isEmpty(), ErrorCodes.OB_CPU_BIND_CORE_NOT_FOUND, cluster.getName(),
                "servers " + unbound);
        Map<Long, String> cores = cores(id, null);
        for (ObServerEntity server : servers) {
            CpuBindCoreServerStateEntity state = states.get(server.getId());
            // Switching off writes null and, when the file reads back without the cores, stores
            // UNBOUND, which applyBindings then keeps as off.
            apply(server.getIp(), bindingPath(server), state, cores.get(state.getConfigId()), request.getBind());
        }
    }

    /** Applies the cluster's bindings, switched-off ones staying unbound. */
    public void applyBindings(Long clusterId, TaskContext context) {
        // resourceType is set only by bindProxies, so tasks for OB server bindings take the path
        // below.
        if (OB_PROXY.equals(context.get("resourceType"))) {
            // A null flag lets each proxy state keep its own switch.
            applyProxies(clusterId, cpuCoreBindDaoManager.listStates(clusterId, OB_PROXY), null);
            return;
        }
        Map<Long, String> cores = cores(clusterId, null);
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(clusterId, null);
        for (ObServerEntity server : clusterDaoManager.listServers(clusterId)) {
            CpuBindCoreServerStateEntity state = states.get(server.getId());
            // Servers without a binding are skipped and their files left untouched.
            if (state != null) {
                // Anything but UNBOUND is bound again, so an INVALID server is retried with the
                // current cores while a switched-off one stays off.
                apply(server.getIp(), bindingPath(server), state, cores.get(state.getConfigId()),
                        !UNBOUND.equals(state.getState()));
                context.log("server {}:{} bound to cores {}: {}", server.getIp(), server.getPort(),
                        cores.get(state.getConfigId()), state.getState());
            }
        }
    }

    /** Writes the binding file; the state from what is read back. */
    private void apply(String ip, String path, CpuBindCoreServerStateEntity state, String cores, boolean bind) {
        // With bind false the short-circuit skips maxCore and the host/info call. Otherwise the
        // value maxCore derives from cores must be below the host's cpuCount.
        boolean fits = bind && HostCheckManager.maxCore(cores)
                < hostAgentClient.get(ip, "host/info").path("cpuCount").asInt();
        // Cores that do not fit are not written; null goes to the file instead, clearing any
        // earlier binding.
        hostAgentClient.writeFile(ip, path, fits ? cores : null);
        String reported = hostAgentClient.readFile(ip, path);
        // Bind with cores that do not fit gives INVALID. Otherwise the result is BOUND only when
        // the file reads back exactly as cores, so an unbind or a write the agent did not keep
        // gives UNBOUND. cores must be non-null here.
        state.setState(bind && !fits ? INVALID : cores.equals(reported) ? BOUND : UNBOUND);
        state.setCheckTime(OffsetDateTime.now());
        cpuCoreBindDaoManager.saveState(state);
    }

    private static String bindingPath(ObServerEntity server) {
        // For example, home path /home/admin/ob gives /home/admin/ob/etc/cpu_bind_core.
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
        // Any id not in the cluster fails the call, and all unknown ids are named at once.
        ExceptionUtils.notFound(unknown.isEmpty(), ErrorCodes.OB_CLUSTER_SERVER_NOT_FOUND, cluster.getName(), unknown);
        // The result keeps the cluster's server order, and repeated ids collapse into one server.
        return servers.stream().filter(s -> ids.contains(s.getId())).toList();
    }

    /** Refuses servers that are under a binding other than configId. */
    private void checkNotBound(ObClusterEntity cluster, List<ObServerEntity> servers, Long configId) {
        Set<Long> ids = servers.stream().map(ObServerEntity::getId).collect(Collectors.toSet());
        // Example: modifying binding 7 with server 3 under binding 8 fails naming [3], while
        // server 3 under binding 7 passes.
        List<Long> bound = cpuCoreBindDaoManager.listStates(cluster.getId(), null).stream()
                .filter(s -> !s.getConfigId().equals(configId) && ids.contains(s.getServerId()))
                .map(CpuBindCoreServerStateEntity::getServerId).toList();
        ExceptionUtils.illegalArgs(bound.isEmpty(), ErrorCodes.OB_CPU_BIND_CORE_SERVER_BOUND, cluster.getName(), bound);
    }

    private void addState(Long configId, Long serverId, String ip) {
        CpuBindCoreServerStateEntity state = new CpuBindCoreServerStateEntity();
        state.setConfigId(configId);
        state.setServerId(serverId);
        state.setServerIp(ip);
        // Starts as BOUND with no check time, before any host is touched; the task's apply
        // replaces it with the read-back result.
        state.setState(BOUND);
        cpuCoreBindDaoManager.saveState(state);
    }

    /**
     * Maps each binding id to its core list.
     */
    private Map<Long, String> cores(Long clusterId, String resourceType) {
        return cpuCoreBindDaoManager.listConfigs(clusterId, resourceType).stream()
                .collect(Collectors.toMap(CpuBindCoreConfigEntity::getId, CpuBindCoreConfigEntity::getCpuCores));
    }

    private Map<Long, CpuBindCoreServerStateEntity> statesByServer(Long clusterId, String resourceType) {
        // Collectors.toMap throws IllegalStateException on a repeated server id, so each server
        // may hold only one state in the scope; checkNotBound keeps this for OB servers.
        return cpuCoreBindDaoManager.listStates(clusterId, resourceType).stream()
                .collect(Collectors.toMap(CpuBindCoreServerStateEntity::getServerId, Function.identity()));
    }

    private TaskInstance submit(ObClusterEntity cluster, String name) {
        // For example, "Bind CPU cores of cluster " and cluster c1 give the task name "Bind CPU
        // cores of cluster c1".
        return taskInstanceManager.submit(name + cluster.getName(), Map.of("clusterId", cluster.getId()),
                List.of(ApplyCpuBindCoreSubtask.class));
    }

    @Override
    public TaskInstance createObProxyCpuCoreBindConfig(Long id, BindCpuCoreRequest request) {
        // One binding per obproxy cluster: the call fails if one already exists.
        ExceptionUtils.illegalArgs(cores(id, OB_PROXY).isEmpty(), "obproxy cluster " + id + " has a CPU binding");
        CpuBindCoreConfigEntity config = new CpuBindCoreConfigEntity();
        // The obproxy cluster id goes in the OB cluster id field; OB_PROXY keeps the two kinds
        // apart.
        config.setObClusterId(id);
        config.setResourceType(OB_PROXY);
        return bindProxies(config, request);
    }

    @Override
    public TaskInstance modifyObProxyCpuCoreBindConfig(Long id, BindCpuCoreRequest request) {
        // Takes the cluster's single proxy binding; when there is none, a NotFoundException is
        // thrown.
        return bindProxies(cpuCoreBindDaoManager.listConfigs(id, OB_PROXY).stream().findFirst().orElseThrow(
                () -> new NotFoundException(ErrorCodes.OB_CPU_BIND_CORE_NOT_FOUND, id, "binding")), request);
    }

    @Override
    public BindCpuCoreConfigInfo getObProxyCpuCoreBindConfig(Long id) {
        obproxyServers.nullSafeGetCluster(id);
        // Null when the cluster has no binding.
        return configs(id, OB_PROXY).stream().findFirst().orElse(null);
    }

    @Override
    public List<ServerBindCoreState> getObProxyServerBindCoreState(Long id) {
        obproxyServers.nullSafeGetCluster(id);
        Map<Long, String> cores = cores(id, OB_PROXY);
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(id, OB_PROXY);
        // Proxy servers report their SQL port as the port and have no zone name.
        return obproxyServerRepository.findByClusterIdOrderById(id).stream()
                .map(server -> state(server.getId(), server.getIp(), server.getSqlPort(), states, cores)).toList();
    }

    private TaskInstance bindProxies(CpuBindCoreConfigEntity config, BindCpuCoreRequest request) {
        // The cluster is checked before anything is saved.
        ObproxyClusterEntity cluster = obproxyServers.nullSafeGetCluster(config.getObClusterId());
        config.setCpuCores(request.getCpuCores());
        Long configId = cpuCoreBindDaoManager.saveConfig(config).getId();
        Map<Long, CpuBindCoreServerStateEntity> states = statesByServer(cluster.getId(), OB_PROXY);
        // Every proxy server without a state joins the binding, so proxies added since creation
        // are picked up on modify; existing states are kept.
        obproxyServerRepository.findByClusterIdOrderById(cluster.getId()).stream()
                .filter(server -> !states.containsKey(server.getId()))
                .forEach(server -> addState(configId, server.getId(), server.getIp()));
        // resourceType OB_PROXY in the context steers applyBindings to the proxy path.
        return taskInstanceManager.submit("Bind CPU cores of obproxy cluster " + cluster.getName(), Map.of(
                "clusterId", cluster.getId(), "resourceType", OB_PROXY), List.of(ApplyCpuBindCoreSubtask.class));
    }

    /** Applies the proxy cluster's binding to the states, binding them or not. */
    private void applyProxies(Long clusterId, List<CpuBindCoreServerStateEntity> states, Boolean bind) {
        obproxyServers.nullSafeGetCluster(clusterId);
        Map<Long, Integer> ports = obproxyServerRepository.findByClusterIdOrderById(clusterId).stream()
                .collect(Collectors.toMap(ObproxyServerEntity::getId, ObproxyServerEntity::getSqlPort));
        // Takes the single proxy binding's cores; with no binding, iterator().next() throws
        // NoSuchElementException. Callers get here only with states, and states exist only under a
        // binding.
        String cores = cores(clusterId, OB_PROXY).values().iterator().next();
        // States of servers no longer in the cluster are skipped. The IP stored in each state is
        // used as the agent address.
        states.stream().filter(state -> ports.containsKey(state.getServerId())).forEach(state -> apply(state
                .getServerIp(), proxyPath(ports.get(state.getServerId())), state, cores, bind == null ? !UNBOUND
                        .equals(state.getState()) : bind));
    }

    /** The binding file in the proxy's home, which is per server port. */
    private static String proxyPath(Integer sqlPort) {
        // For example, sqlPort 2883 gives /home/admin/obproxy_2883/etc/cpu_bind_core.
        return "/home/admin/obproxy_" + sqlPort + "/etc/cpu_bind_core";
    }
}
