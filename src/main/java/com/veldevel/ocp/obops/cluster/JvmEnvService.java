/*
 * Submits tasks that start, change or stop a cluster's JVM dependency service, each returning the
 * submitted task.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;

public interface JvmEnvService {

    TaskInstance startJvmDepsService(Long id, JvmEnvConfigParam param);

    TaskInstance modifyJvmDepsService(Long id, JvmEnvConfigParam param);

    TaskInstance disableJvmDepsService(Long id, JvmEnvConfigParam param);
}
