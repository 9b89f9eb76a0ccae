/*
 * Each operation checks that the cluster and its servers exist, builds a task context map and
 * hands it to ClusterOperationServiceImpl with an ordered list of subtasks. The lists built in
 * this class end with SyncClusterSubtask. Server ids travel in the context as a comma-joined
 * string. Replacing a server puts the new server's install and start and the old server's delete
 * into one task.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddServerRequest;
import com.veldevel.ocp.obops.cluster.param.BatchDeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.ReinstallServerParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceServerParam;
import com.veldevel.ocp.obops.cluster.param.RestartServerParam;
import com.veldevel.ocp.obops.cluster.param.StartObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.internal.cluster.task.AddZonesAndServersSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.AlterZoneOrServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.CleanObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.InstallObPackageSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.RestartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StopObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SyncClusterSubtask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Server tasks act on some servers (context value serverIds) through the cluster subtasks, then sync. */
@Service
@RequiredArgsConstructor
public class ServerOperationServiceImpl {

    private final ClusterDaoManager clusterDaoManager;
    private final ClusterOperationServiceImpl clusterOperationService;

    /** Adds servers on the hosts to zones that the cluster has. */
    public TaskInstance addServer(Long id, BatchAddServerRequest request) {
        // nullSafeGetCluster is called first, and the zone names are collected from the id it
        // returns.
        Set<String> zones = clusterDaoManager.listZones(clusterDaoManager.nullSafeGetCluster(id).getId()).stream()
                .map(ObZoneEntity::getName).collect(Collectors.toSet());
        // Every requested zone must already exist. The first unknown zone raises not found, and
        // nothing is submitted.
        request.getZones().forEach(z -> ExceptionUtils.notFound(zones.contains(z.getZoneName()),
                ErrorCodes.COMMON_NOT_FOUND, "zone " + z.getZoneName()));
        return clusterOperationService.addServers("Add servers", id, request.getZones());
    }

    public TaskInstance startServer(Long id, StartObServerRequest request) {
        // Start runs the process start before the alter step, while stop alters first and then
        // stops the process.
        return submit("Start", id, request.getServerId(), Map.of("action", "START"), StartObServerSubtask.class,
                AlterZoneOrServerSubtask.class, SyncClusterSubtask.class);
    }

    public TaskInstance stopServer(Long id, Long serverId, StopObServerRequest request) {
        // Boolean.TRUE.equals turns a null flag into false. Map.of refuses null values, so this
        // keeps the map valid.
        return submit("Stop", id, serverId, Map.of("action", "STOP", "freeze", Boolean.TRUE.equals(
                request.getFreezeServer())), AlterZoneOrServerSubtask.class, StopObServerSubtask.class,
                SyncClusterSubtask.class);
    }

    public TaskInstance restartServer(Long id, Long serverId, RestartServerParam param) {
        // Restart puts no action into the context, only the freeze flag.
        return submit("Restart", id, serverId, Map.of("freeze", Boolean.TRUE.equals(param.getFreezeServer())),
                RestartObServerSubtask.class, SyncClusterSubtask.class);
    }

    /** Adds a server on the host to the zone of the server, then deletes that one from the cluster and its host. */
    @Transactional
    public TaskInstance replaceServer(Long id, Long serverId, ReplaceServerParam param) {
        // Looking up the server confirms it belongs to the cluster and supplies the zone the new
        // server goes into.
        ObServerEntity server = server(id, serverId);
        AddServerParam zone = new AddServerParam();
        zone.setZoneName(server.getZoneName());
        zone.setHostIds(List.of(param.getHostId()));
        zone.setRpmName(param.getRpmName());
        // The values are copied into a HashMap so the delete keys can be added to them.
        Map<String, Object> values = new HashMap<>(clusterOperationService.newServers(id, List.of(zone)));
        values.put("action", "DELETE");
        // The server to remove goes under deleteServerIds, kept apart from the values built for
        // the new server.
        values.put("deleteServerIds", serverId.toString());
        // The new server is installed, started and added first. The old one is then deleted and
        // cleaned, and sync runs last.
        return clusterOperationService.submitOperation("Replace server " + server.getIp() + ":" + server.getPort(),
                id, values, List.of(InstallObPackageSubtask.class, StartObServerSubtask.class,
                        AddZonesAndServersSubtask.class, AlterZoneOrServerSubtask.class, CleanObServerSubtask.class,
                        SyncClusterSubtask.class));
    }

    /** Stops the server and deletes its folder, installs the package again and starts it as it ran. */
    public TaskInstance reinstallServer(Long id, Long serverId, ReinstallServerParam param) {
        ObServerEntity server = server(id, serverId);
        // The install values get the server's id as a string and map its zone to the requested RPM
        // name.
        return submit("Reinstall", id, serverId, clusterOperationService.installValues(server, serverId.toString(),
                Map.of(server.getZoneName(), param.getRpmName())), CleanObServerSubtask.class,
                InstallObPackageSubtask.class, StartObServerSubtask.class, SyncClusterSubtask.class);
    }

    public TaskInstance deleteServer(Long id, DeleteObServerRequest request) {
        return deleteServers(id, List.of(request.getServerId()), request.isSkipHostOperation());
    }

    public TaskInstance deleteServer(Long id, BatchDeleteObServerRequest request) {
        return deleteServers(id, request.getServerIds(), request.isSkipHostOperation());
    }

    /** Deletes the servers from the cluster, then from their hosts unless skipHostOperation. */
    private TaskInstance deleteServers(Long id, List<Long> serverIds, boolean skipHostOperation) {
        // Each id is checked before submission, so one unknown id stops the whole batch.
        serverIds.forEach(serverId -> server(id, serverId));
        // For ids [3, 7] this gives "3,7". skipServerIds is that same string when
        // skipHostOperation is set, and "" otherwise.
        String ids = StringUtils.join(serverIds, ',');
        return clusterOperationService.submitOperation("Delete servers " + ids, id, Map.of("serverIds", ids,
                "action", "DELETE", "skipServerIds", skipHostOperation ? ids : ""), List.of(
                AlterZoneOrServerSubtask.class, CleanObServerSubtask.class, SyncClusterSubtask.class));
    }

    @SafeVarargs
    private TaskInstance submit(String action, Long id, Long serverId, Map<String, Object> values,
            Class<? extends Subtask>... subtasks) {
        ObServerEntity server = server(id, serverId);
        // The values are copied so serverIds can be added; the caller's maps come from Map.of and
        // cannot be changed.
        Map<String, Object> context = new HashMap<>(values);
        context.put("serverIds", serverId.toString());
        return clusterOperationService.submitOperation(action + " server " + server.getIp() + ":" + server.getPort(),
                id, context, List.of(subtasks));
    }

    private ObServerEntity server(Long id, Long serverId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // The cluster is fetched first so that the not-found error can include its name. A server
        // id from another cluster is not found here.
        return clusterDaoManager.listServers(id).stream().filter(s -> s.getId().equals(serverId)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_SERVER_NOT_FOUND, cluster.getName(),
                        serverId));
    }
}
