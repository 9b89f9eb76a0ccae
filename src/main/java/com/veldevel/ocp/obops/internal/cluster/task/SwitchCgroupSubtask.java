package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.stereotype.Component;

/** Writes the cgroup setting of each server of the cluster (a file under the server's folder, through its agent). */
@Component
public class SwitchCgroupSubtask extends ClusterSubtask {

    public static String settingPath(ObServerEntity server) {
        return server.getHomePath() + "/etc/cgroup.conf";
    }

    /** The value of enable_cgroup in a setting file's text; null when there is no file or no value. */
    public static Boolean parseSetting(String text) {
        // The text must begin with the key. "enable_cgroup=True\n" gives true, while any value
        // other than "true" (in any case) gives false.
        return text == null || !text.startsWith("enable_cgroup=") ? null
                : Boolean.valueOf(text.substring("enable_cgroup=".length()).trim());
    }

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        boolean enable = Boolean.parseBoolean(context.get("enableCgroup"));
        // Boolean.valueOf reads "True" back as true, so parseSetting recovers what is written
        // below.
        String value = enable ? "True" : "False";
        for (ObServerEntity server : servers(context)) {
            // The files are written on every server before the cluster parameter and the metadb
            // change.
            agentClient.writeFile(server.getIp(), settingPath(server), "enable_cgroup=" + value + "\n");
            context.log("server {}:{}: cgroup setting written", server.getIp(), server.getPort());
        }
        operatorFactory.createObOperator(cluster.getId()).cluster().setParameter("enable_cgroup", value);
        cluster.setEnableCgroup(enable);
        clusterRepository.save(cluster);
        context.log("enable_cgroup of cluster {} set to {}", cluster.getName(), value);
    }
}
