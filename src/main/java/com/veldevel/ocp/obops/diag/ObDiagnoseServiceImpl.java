package com.veldevel.ocp.obops.diag;

import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements ObDiagnoseService.
 */
@Slf4j
@Service
public class ObDiagnoseServiceImpl implements ObDiagnoseService {

    @Override
    public ClusterConnectResult tryConnect(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
