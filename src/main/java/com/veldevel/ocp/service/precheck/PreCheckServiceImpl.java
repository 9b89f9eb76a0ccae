package com.veldevel.ocp.service.precheck;

import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements PreCheckService.
 */
@Slf4j
@Service
public class PreCheckServiceImpl implements PreCheckService {

    @Override
    public PreCheckResponse createObClusterPreCheck(CreateObClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public PreCheckResponse upgradeObClusterPreCheck(UpgradeObClusterParam param, Long clusterId) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public List<PreCheckItemParam> getPreCheckItems(String scenario) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public PreCheckResponse getPreCheckItemResult(String checkId, List<String> itemKeys) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public PreCheckResponse retryPreCheck(String checkId, List<String> itemKeys) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public void skipPreCheck(String checkId, String itemKey) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
