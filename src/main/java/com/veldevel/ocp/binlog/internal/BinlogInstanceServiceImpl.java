package com.veldevel.ocp.binlog.internal;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyObLinkRepository;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Binlog instances, through their servers' admin API; changes run in tasks of which this bean is the step. */
@Service
@RequiredArgsConstructor
public class BinlogInstanceServiceImpl implements BinlogInstanceService, Subtask {

    /**
     * Base path of a server's admin API. Per-instance paths add the instance name.
     */
    private static final String API = "/api/v1/instances";

    private final BinlogClusterServiceImpl clusterService;
    private final BinlogServerRepository serverRepository;
    private final BinlogInstanceRepository instanceRepository;
    private final BinlogParameterRepository parameterRepository;
    private final BinlogServerClient client;
    private final ObTenantRepository tenantRepository;
    private final ClusterDaoManager clusterDaoManager;
    private final TaskInstanceManager taskInstanceManager;
    private final ObjectMapper objectMapper;
    private final ObproxyObLinkRepository obproxyObLinkRepository;

    @Override
    public List<BinlogInstance> listBinlogInstances(Long clusterId) {
        return instanceRepository.findByClusterIdOrderById(clusterService.nullSafeGet(clusterId).getId()).stream()
                .map(this::toModel).toList();
    }

    @Override
    public BinlogInstance getBinlogInstance(Long clusterId, String instanceName) {
        return toModel(nullSafeGet(clusterId, instanceName));
    }

    @Override
    public void deleteBinlogInstance(Long clusterId, String instanceName) {
        remove(nullSafeGet(clusterId, instanceName));
    }

    @Override
    public TaskInstance startBinlogInstance(Long clusterId, String instanceName) {
        // The instance is checked to exist before the task is submitted.
        return submit(clusterId, "start", List.of(nullSafeGet(clusterId, instanceName).getName()));
    }

    @Override
    public TaskInstance stopBinlogInstance(Long clusterId, String instanceName) {
        return submit(clusterId, "stop", List.of(nullSafeGet(clusterId, instanceName).getName()));
    }

    @Override
    public TaskInstance restartBinlogInstance(Long clusterId, String instanceName) {
        return submit(clusterId, "stop,start", List.of(nullSafeGet(clusterId, instanceName).getName()));
    }

    /** Makes the instance its tenant's master: it must run and, unless forced, have copied as far as the master. */
    @Override
    public TaskInstance switchMasterBinlogInstance(Long clusterId, String instanceName, Boolean force) {
        var target = nullSafeGet(clusterId, instanceName);
        JsonNode state = live(target);
        // An instance missing from its server's status reads as an empty node, so its status is ""
        // and it is refused here.
        ExceptionUtils.illegalArgs(!target.getMaster() && "RUNNING".equals(state.path("status").asText()),
                instanceName + " is the master or does not run");
        for (var master : masters(target)) {
            // A missing position reads as 0. With force, the position check is skipped for every
            // master.
            ExceptionUtils.illegalArgs(Boolean.TRUE.equals(force) || state.path("position").asLong() >= live(master)
                    .path("position").asLong(), instanceName + " is behind the master");
        }
        return submit(clusterId, "switchMaster", List.of(instanceName));
    }

    /** New instances on the running servers with the fewest, each on the lowest free port above its server's. */
    @Override
    public TaskInstance addBinlogInstances(Long clusterId, AddBinlogInstanceRequest request) {
        return addBinlogInstances(clusterId, request.getObTenantId(), request.getReplicaNum());
    }

    public TaskInstance addBinlogInstances(Long clusterId, Long tenantId, int replicaNum) {
        var cluster = clusterService.nullSafeGet(clusterId);
        var tenant = tenantRepository.nullSafeGet(tenantId);
        // The first instance of a tenant becomes its master.
        boolean first = instanceRepository.findByObTenantId(tenantId).isEmpty();
        var servers = serverRepository.findByClusterIdOrderById(clusterId).stream()
                .filter(s -> s.getStatus() == BinlogServerStatus.RUNNING).toList();
        ExceptionUtils.illegalArgs(cluster.getStatus() == BinlogClusterStatus.RUNNING && !servers.isEmpty()
                && tenant.getMode() == TenantMode.MYSQL, "binlog cluster not running or tenant not of MySQL mode");
        // Instances added in this loop join the list, so later picks count them and skip their
        // ports.
        var all = new ArrayList<>(instanceRepository.findByClusterIdOrderById(clusterId));
        List<String> names = new ArrayList<>();
        for (int n = 0; n < replicaNum; n++) {
            // Picks the server with the fewest instances; ties go to the lowest id. With A 2, B 1
            // and C 1, B is chosen, then C.
            var server = servers.stream().min(Comparator.comparingLong(s -> all.stream()
                    .filter(i -> i.getServerId().equals(s.getId())).count())).orElseThrow();
            var instance = new BinlogInstanceEntity();
            // Starts one above the server's port and counts up past taken ports. On server port
            // 8100, with 8101 and 8102 used, the result is 8103.
            instance.setPort(server.getPort() + 1);
            while (all.stream().anyMatch(i -> i.getServerId().equals(server.getId())
                    && i.getPort().equals(instance.getPort()))) {
                instance.setPort(instance.getPort() + 1);
            }
            instance.setClusterId(clusterId);
            instance.setServerId(server.getId());
            instance.setObClusterId(tenant.getObClusterId());
            instance.setObClusterName(clusterDaoManager.nullSafeGetCluster(tenant.getObClusterId()).getName());
            instance.setObTenantId(tenant.getId());
            instance.setObTenantName(tenant.getName());
            // Only the first instance of a tenant's first batch is master.
            instance.setMaster(first && n == 0);
            instance.setStatus(BinlogInstanceStatus.CREATING);
            instance.setCreateTime(OffsetDateTime.now());
            // The first save yields the id the name is built from; id 7 gives binlog7. The second
            // save stores the name.
            instance.setName("binlog" + instanceRepository.save(instance).getId());
            all.add(instanceRepository.save(instance));
            names.add(instance.getName());
        }
        // One task covers all new instances.
        return submit(clusterId, "add", names);
    }

    @Override
    public void configureBinlogInstanceThrottle(Long clusterId, String instanceName,
            BinlogInstanceThrottleRequest request) {
        call(nullSafeGet(clusterId, instanceName), "PUT", "/throttle", request);
    }

    @Override
    public BinlogInstanceThrottle getBinlogInstanceThrottle(Long clusterId, String instanceName) {
        return objectMapper.convertValue(call(nullSafeGet(clusterId, instanceName), "GET", "/throttle", null),
                BinlogInstanceThrottle.class);
    }

    @Override
    public List<BinlogInstanceDump> listBinlogInstanceDumps(Long clusterId, String instanceName) {
        return objectMapper.convertValue(call(nullSafeGet(clusterId, instanceName), "GET", "/dumps", null),
                new TypeReference<>() {});
    }

    @Override
    public void closeBinlogInstanceDump(Long clusterId, String instanceName, String dumpId) {
        call(nullSafeGet(clusterId, instanceName), "DELETE", "/dumps/" + dumpId, null);
    }

    @Override
    public List<BinlogInstance> listBinlogInstancesByObClusterId(Long obClusterId) {
        return instanceRepository.findByObClusterId(obClusterId).stream().map(this::toModel).toList();
    }

    /** Runs the task's actions (comma-separated) on each instance named; the server's answers give its state. */
    @Override
    public void run(TaskContext context) {
        // Names and actions are comma-separated, so names must not contain commas. The actions run
        // in order for each instance, as in "stop,start".
        for (String name : context.get("names").split(",")) {
            var instance = nullSafeGet(context.getLong("clusterId"), name);
            for (String action : context.get("action").split(",")) {
                switch (action) {
                    // Posted to the base path, because the server does not know the instance yet.
                    case "add" -> update(instance, send(instance, "POST", API, Map.of("name", name, "port",
                            instance.getPort(), "clusterName", instance.getObClusterName(), "tenantName",
                            instance.getObTenantName(), "master", instance.getMaster())));
                    // Deletes on the server, then the parameter rows, then the instance row.
                    case "delete" -> remove(instance);
                    case "switchMaster" -> {
                        // Every other master is demoted before this instance is promoted.
                        for (var master : masters(instance)) {
                            update(master, call(master, "POST", "/master", Map.of("master", false)));
                        }
                        update(instance, call(instance, "POST", "/master", Map.of("master", true)));
                    }
                    // Any other action is posted to its own path, such as /start or /stop.
                    default -> update(instance, call(instance, "POST", "/" + action, null));
                }
                context.log("{} of binlog instance {}: done", action, name);
            }
        }
    }

    public TaskInstance submit(Long clusterId, String action, List<String> names) {
        // Task parameters are the cluster id, the action list and the names joined with commas;
        // run reads them back.
        return taskInstanceManager.submit("Binlog instances " + names + ": " + action, Map.of("clusterId", clusterId,
                "action", action, "names", String.join(",", names)), List.of(BinlogInstanceServiceImpl.class));
    }

    public BinlogInstanceEntity nullSafeGet(Long clusterId, String instanceName) {
        return instanceRepository.findByClusterIdAndName(clusterService.nullSafeGet(clusterId).getId(), instanceName)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, instanceName));
    }

    public JsonNode call(BinlogInstanceEntity instance, String method, String suffix, Object body) {
        return send(instance, method, API + "/" + instance.getName() + suffix, body);
    }

    public BinlogInstance toModel(BinlogInstanceEntity entity) {
        BinlogInstance instance = copy(entity, new BinlogInstance());
        instance.setClusterName(clusterService.nullSafeGet(entity.getClusterId()).getName());
        // The ip is null when the server row is gone.
        instance.setIp(serverRepository.findById(entity.getServerId()).map(s -> s.getIp()).orElse(null));
        return instance;
    }

    private JsonNode send(BinlogInstanceEntity instance, String method, String path, Object body) {
        // The server row must exist. The password is decrypted on every call.
        return client.send(serverRepository.findById(instance.getServerId()).orElseThrow(),
                clusterService.password(clusterService.nullSafeGet(instance.getClusterId())), method, path, body);
    }

    /** The instance as its server's status shows it. */
    private JsonNode live(BinlogInstanceEntity instance) {
        // The result is an empty node when the server does not list the instance, so its fields
        // read as "" and 0.
        for (JsonNode node : send(instance, "GET", "/api/v1/status", null).path("instances")) {
            if (instance.getName().equals(node.path("name").asText())) {
                return node;
            }
        }
        return objectMapper.createObjectNode();
    }

    private List<BinlogInstanceEntity> masters(BinlogInstanceEntity instance) {
        // Other masters of the same tenant, from any binlog cluster.
        return instanceRepository.findByObTenantId(instance.getObTenantId()).stream()
                .filter(i -> i.getMaster() && !i.getId().equals(instance.getId())).toList();
    }

    private void update(BinlogInstanceEntity instance, JsonNode answer) {
        // A missing or unknown status makes valueOf throw. A missing master reads as false and a
        // missing position as 0.
        instance.setStatus(BinlogInstanceStatus.valueOf(answer.path("status").asText()));
        instance.setMaster(answer.path("master").asBoolean());
        instance.setPosition(answer.path("position").asLong());
        instanceRepository.save(instance);
    }

    private void remove(BinlogInstanceEntity instance) {
        // Deleted on the server first. If that call throws, the rows stay.
        call(instance, "DELETE", "", null);
        parameterRepository.deleteAll(parameterRepository.findByClusterIdAndInstanceName(instance.getClusterId(),
                instance.getName()));
        instanceRepository.delete(instance);
    }

    @Override
    public List<BinlogInstance> listBinlogInstancesByObproxyClusterId(Long obproxyClusterId) {
        return obproxyObLinkRepository.findByClusterId(obproxyClusterId).stream().flatMap(link ->
                listBinlogInstancesByObClusterId(link.getObClusterId()).stream()).toList();
    }
}
