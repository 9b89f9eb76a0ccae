package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the cgroup setting of each server of cluster clusterId (a file under the server's folder, through its
 * agent), then sets the cluster parameter enable_cgroup to enableCgroup and records it.
 */
@Component
public class SwitchCgroupSubtask implements Subtask {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;

    /** The file of a server's cgroup setting. */
    public static String settingPath(ObServerEntity server) {
        return server.getHomePath() + "/etc/cgroup.conf";
    }

    /** The value of enable_cgroup in a setting file's text; null when there is no file or no value. */
    public static Boolean parseSetting(String text) {
        return text == null || !text.startsWith("enable_cgroup=") ? null
                : Boolean.valueOf(text.substring("enable_cgroup=".length()).trim());
    }

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        boolean enable = Boolean.parseBoolean(context.get("enableCgroup"));
        String value = enable ? "True" : "False";
        for (ObServerEntity server : clusterDaoManager.listServers(clusterId)) {
            agentClient.writeFile(server.getIp(), settingPath(server), "enable_cgroup=" + value + "\n");
            context.log("server {}:{}: cgroup setting written", server.getIp(), server.getPort());
        }
        operatorFactory.createObOperator(clusterId).cluster().setParameter("enable_cgroup", value);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        cluster.setEnableCgroup(enable);
        clusterRepository.save(cluster);
        context.log("enable_cgroup of cluster {} set to {}", cluster.getName(), value);
    }
}
