/*
 * Contract for the pre-checks of cluster creation, upgrade, binlog cluster creation and proxy
 * move-out. Each start call runs a scenario and answers a check id, and the later calls use that
 * id to read, rerun or skip single items.
 */
package com.veldevel.ocp.service.precheck;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import java.util.List;

/** Pre-checks: runs of checks before an operation, kept so they can be followed, retried and skipped. */
public interface PreCheckService {

    PreCheckResponse createObClusterPreCheck(CreateObClusterParam param);

    PreCheckResponse upgradeObClusterPreCheck(UpgradeObClusterParam param, Long clusterId);

    PreCheckResponse createBinlogClusterPreCheck(CreateBinlogClusterRequest request);

    /**
     * Items of a scenario given by its name.
     */
    List<PreCheckItemParam> getPreCheckItems(String scenario);

    /**
     * Empty keys mean every item.
     */
    PreCheckResponse getPreCheckItemResult(String checkId, List<String> itemKeys);

    PreCheckResponse retryPreCheck(String checkId, List<String> itemKeys);

    /**
     * Marks one item so it no longer fails the run.
     */
    void skipPreCheck(String checkId, String itemKey);

    PreCheckResponse moveOutObproxyClusterPreCheck(ObproxyMoveOutParam param, Long id);
}
