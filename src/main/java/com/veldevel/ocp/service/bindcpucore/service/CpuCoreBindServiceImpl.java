package com.veldevel.ocp.service.bindcpucore.service;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements CpuCoreBindService.
 */
@Slf4j
@Service
public class CpuCoreBindServiceImpl implements CpuCoreBindService {

    @Override
    public TaskInstance createObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public TaskInstance modifyObCpuCoreBindConfig(Long id, ObBindCpuCoreRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public List<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public List<ServerBindCoreState> getObServerBindCoreState(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public void batchSwitchBindCoreState(Long id, SwitchBindCoreStateRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
