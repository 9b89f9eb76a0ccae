package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.LoadType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements ClusterParameterTemplateService.
 */
@Slf4j
@Service
public class ClusterParameterTemplateServiceImpl implements ClusterParameterTemplateService {

    @Override
    public void updateLoadType(Long id, LoadType loadType) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
