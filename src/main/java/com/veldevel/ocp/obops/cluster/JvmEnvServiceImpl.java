/*
 * All three actions go through submit, which checks the cluster's recorded service state and, when
 * a start subtask is included, that a port is given. It then hands a context and the subtask
 * classes to TaskInstanceManager. Start needs a stopped service, while modify and disable need a
 * running one. Modify lists the stop subtask before the start subtask.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterJvmDepsServiceRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;
import com.veldevel.ocp.obops.internal.cluster.task.StartJvmDepsServiceSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StopJvmDepsServiceSubtask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Tasks that start, restart or stop the JVM dependency service on every server of the cluster. */
@Service
public class JvmEnvServiceImpl implements JvmEnvService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObClusterJvmDepsServiceRepository jvmDepsServiceRepository;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Override
    public TaskInstance startJvmDepsService(Long id, JvmEnvConfigParam param) {
        return submit(id, false, "Start", param, List.of(StartJvmDepsServiceSubtask.class));
    }

    @Override
    public TaskInstance modifyJvmDepsService(Long id, JvmEnvConfigParam param) {
        return submit(id, true, "Modify", param,
                List.of(StopJvmDepsServiceSubtask.class, StartJvmDepsServiceSubtask.class));
    }

    @Override
    public TaskInstance disableJvmDepsService(Long id, JvmEnvConfigParam param) {
        return submit(id, true, "Disable", param, List.of(StopJvmDepsServiceSubtask.class));
    }

    /** Submits the subtasks when the service runs (or not) as the action needs; starting needs a port. */
    private TaskInstance submit(Long id, boolean running, String action, JvmEnvConfigParam param,
            List<Class<? extends Subtask>> subtasks) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // No record, or a null enabled flag, counts as not running.
        boolean enabled = jvmDepsServiceRepository.findByObClusterId(id)
                .map(service -> Boolean.TRUE.equals(service.getEnabled())).orElse(false);
        // For example, start on a running service fails with "running already", and disable on a
        // stopped one fails with "not running".
        ExceptionUtils.illegalArgs(enabled == running, ErrorCodes.OB_JVM_DEPS_SERVICE_STATE_INVALID, cluster.getName(),
                enabled ? "running already" : "not running");
        // Disable passes with a null port because it has no start subtask.
        ExceptionUtils.illegalArgs(param.getPort() != null || !subtasks.contains(StartJvmDepsServiceSubtask.class),
                "port is required");
        // The context always carries all three keys; port and memorySize may be null.
        Map<String, Object> context = new HashMap<>();
        context.put("clusterId", id);
        context.put("port", param.getPort());
        context.put("memorySize", param.getMemorySize());
        // The task name reads, for example, "Modify the JVM dependency service of cluster c1".
        return taskInstanceManager.submit(action + " the JVM dependency service of cluster " + cluster.getName(),
                context, subtasks);
    }
}
