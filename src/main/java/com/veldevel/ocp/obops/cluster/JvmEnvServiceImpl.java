package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements JvmEnvService.
 */
@Slf4j
@Service
public class JvmEnvServiceImpl implements JvmEnvService {

    @Override
    public TaskInstance startJvmDepsService(Long id, JvmEnvConfigParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public TaskInstance modifyJvmDepsService(Long id, JvmEnvConfigParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public TaskInstance disableJvmDepsService(Long id, JvmEnvConfigParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
