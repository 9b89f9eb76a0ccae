/*
 * Base for the cluster subtasks: it holds the injected repositories, agent client, operator
 * factory and credential service, plus the helpers they call. cluster() and servers() read
 * clusterId, serverIds and zoneName from the task context. The restart, stop and start subtasks
 * chain freezeIfAsked, stopServer, startServer and saveStatus; stopServer stores each server's
 * STOPPED status and saveStatus the cluster's.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** What the subtasks of cluster tasks share: the task's cluster (clusterId) and its servers. */
public abstract class ClusterSubtask implements Subtask {

    /**
     * Field injection lets each subclass inherit these without a constructor of its own.
     */
    @Autowired
    protected ClusterDaoManager clusterDaoManager;
    @Autowired
    protected ObClusterRepository clusterRepository;
    @Autowired
    protected ObServerRepository serverRepository;
    @Autowired
    protected HostAgentClient agentClient;
    @Autowired
    protected SystemRootObOperatorFactory operatorFactory;
    @Autowired
    protected CredentialService credentialService;

    protected ObClusterEntity cluster(TaskContext context) {
        return clusterDaoManager.nullSafeGetCluster(context.getLong("clusterId"));
    }

    /** The cluster's servers; only those of serverIds and zoneName when the task names them. */
    protected List<ObServerEntity> servers(TaskContext context) {
        // StringUtils.split drops empty pieces, so "3,,7" gives ids 3 and 7. An absent serverIds
        // gives an empty set, which lets every server through; a null zoneName likewise keeps
        // every zone.
        Set<String> ids = Set.of(StringUtils.split(StringUtils.defaultString(context.get("serverIds")), ','));
        String zone = context.get("zoneName");
        return clusterDaoManager.listServers(context.getLong("clusterId")).stream()
                .filter(s -> (ids.isEmpty() || ids.contains(s.getId().toString()))
                        && (zone == null || zone.equals(s.getZoneName()))).toList();
    }

    /** A major freeze first when the context value freeze is true, so that the servers stop with their data dumped. */
    protected void freezeIfAsked(TaskContext context, ObClusterEntity cluster) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so an absent or other
        // value skips the freeze.
        if (Boolean.parseBoolean(context.get("freeze"))) {
            operatorFactory.createObOperator(cluster.getId()).execute("ALTER SYSTEM MAJOR FREEZE");
            context.log("major freeze done");
        }
    }

    protected void saveStatus(ObClusterEntity cluster, ObClusterStatus status) {
        // The update time is stamped with the status, so the saved row shows when the status
        // changed.
        cluster.setStatus(status);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
    }

    /** Starts the server's observer: with the config given (a first start), else as its host saved it. */
    protected void startServer(TaskContext context, ObServerEntity server, Map<String, Object> config) {
        // Copies config into a HashMap because callers may pass an immutable map such as Map.of().
        // homePath is put last, so it replaces any homePath in config.
        Map<String, Object> body = new HashMap<>(config);
        body.put("homePath", server.getHomePath());
        context.log("observer {}:{} started: {}", server.getIp(), server.getPort(),
                agentClient.post(server.getIp(), "ob/start", body));
    }

    protected void stopServer(TaskContext context, ObServerEntity server) {
        agentClient.post(server.getIp(), "ob/stop", Map.of("homePath", server.getHomePath()));
        // The status is saved only after the agent call returns, so if that call throws, the
        // stored status is left as it was.
        server.setStatus(ObServerStatus.STOPPED);
        serverRepository.save(server);
        context.log("observer {}:{} stopped", server.getIp(), server.getPort());
    }
}
