/*
 * Manages CPU bindings of OB cluster servers and of obproxy servers, with id naming the cluster in
 * every method. Create and modify record the binding and return the submitted task that writes it
 * to the hosts. The get methods read stored state only, while batchSwitchBindCoreState acts on the
 * hosts directly.
 */
package com.veldevel.ocp.service.bindcpucore.service;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;

import java.util.List;

public interface CpuCoreBindService {

    TaskInstance createObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request);

    TaskInstance modifyObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request);

    List<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(Long id);

    List<ServerBindCoreState> getObServerBindCoreState(Long id);

    void batchSwitchBindCoreState(Long id, SwitchBindCoreStateRequest request);

    TaskInstance createObProxyCpuCoreBindConfig(Long id, BindCpuCoreRequest request);

    TaskInstance modifyObProxyCpuCoreBindConfig(Long id, BindCpuCoreRequest request);

    BindCpuCoreConfigInfo getObProxyCpuCoreBindConfig(Long id);

    List<ServerBindCoreState> getObProxyServerBindCoreState(Long id);
}
