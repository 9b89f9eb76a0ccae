package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.CheckServerResourceResult;
import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;
import com.veldevel.ocp.obops.cluster.model.TakeOverClusterPreCheckResult;
import com.veldevel.ocp.obops.cluster.param.AddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchRemoveArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchReplaceArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.ChangeObPasswordParam;
import com.veldevel.ocp.obops.cluster.param.ChangeObjectStorageCredentialParam;
import com.veldevel.ocp.obops.cluster.param.CheckServerResourceParam;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.DeleteObClusterRequest;
import com.veldevel.ocp.obops.cluster.param.EnableObSSLParam;
import com.veldevel.ocp.obops.cluster.param.MoveOutClusterParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.RestartClusterParam;
import com.veldevel.ocp.obops.cluster.param.StartClusterRequest;
import com.veldevel.ocp.obops.cluster.param.StopClusterRequest;
import com.veldevel.ocp.obops.cluster.param.SwitchClusterCGroupParam;
import com.veldevel.ocp.obops.cluster.param.TakeOverClusterParam;
import com.veldevel.ocp.obops.cluster.param.TakeOverClusterPreCheckParam;
import com.veldevel.ocp.obops.cluster.param.TransferToDistributedParam;
import com.veldevel.ocp.obops.cluster.param.ValidatePerformanceParamsParam;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obops.common.model.UpgradePath;
import com.veldevel.ocp.obops.common.param.DisconnectStandbyClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obops.internal.cluster.task.SwitchCgroupSubtask;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * The operations that change a managed cluster. Those that take a while run as tasks whose subtasks act through
 * the hosts' agents and through SQL on the cluster; the others act at once.
 */
@Slf4j
@Service
public class ClusterOperationServiceImpl {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private SystemRootObOperatorFactory obOperatorFactory;
    @Autowired
    private HostAgentClient hostAgentClient;

    // life cycle: create, take over, move out, delete, start, stop, restart, root password, resource checks

    public TaskInstance createCluster(CreateObClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public List<CheckServerResourceResult> checkServerResource(Long id, CheckServerResourceParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public CommonCheckResult validatePerformanceParams(ValidatePerformanceParamsParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TakeOverClusterPreCheckResult takeOverClusterPreCheck(TakeOverClusterPreCheckParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance takeOverCluster(TakeOverClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance moveOutCluster(Long id, MoveOutClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance deleteCluster(Long id, DeleteObClusterRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance startCluster(Long id, StartClusterRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance startInReadOnly(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance stopCluster(Long id, StopClusterRequest request) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance restartCluster(Long id, RestartClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public void changePassword(Long id, ChangeObPasswordParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    // end of life cycle

    // operations: arbitration, SSL, licence, cgroup, object storage credential, transfer to distributed, links

    public void addArbitration(Long id, AddArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance addArbitrationAsync(Long id, AddArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance replaceArbitration(Long id, ReplaceArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public void removeArbitration(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance removeArbitrationAsync(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public CommonCheckResult batchAddArbitrationPreCheck(BatchAddArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance batchAddArbitration(BatchAddArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public CommonCheckResult batchReplaceArbitrationPreCheck(BatchReplaceArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance batchReplaceArbitration(BatchReplaceArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance batchRemoveArbitration(BatchRemoveArbitrationParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance enableSSL(Long id, EnableObSSLParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance updateSSLCertificates(Long id, EnableObSSLParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance disableSSL(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public ObLicenseInfo importLicense(Long id, MultipartFile file) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    /**
     * Writes each server's cgroup setting and sets enable_cgroup, as a task.
     */
    public TaskInstance switchCgroup(Long id, SwitchClusterCGroupParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        return taskInstanceManager.submit("Switch cgroup of cluster " + cluster.getName(),
                Map.of("clusterId", id, "enableCgroup", param.getEnableCgroup()), List.of(SwitchCgroupSubtask.class));
    }

    /**
     * Checks that each server's cgroup setting, as its agent reads it back, agrees with the cluster's
     * enable_cgroup.
     */
    public CommonCheckResult cgroupConfigCheck(Long id) {
        Boolean expected = Boolean.valueOf(obOperatorFactory.createObOperator(id).cluster()
                .getParameter("enable_cgroup"));
        List<String> failedReasons = new ArrayList<>();
        for (ObServerEntity server : clusterDaoManager.listServers(id)) {
            Boolean actual = SwitchCgroupSubtask.parseSetting(
                    hostAgentClient.readFile(server.getIp(), SwitchCgroupSubtask.settingPath(server)));
            if (!expected.equals(actual)) {
                failedReasons.add(server.getIp() + ":" + server.getPort() + " has "
                        + (actual == null ? "no cgroup setting" : "enable_cgroup " + actual)
                        + " while the cluster has enable_cgroup " + expected);
            }
        }
        CommonCheckResult result = new CommonCheckResult();
        result.setPassed(failedReasons.isEmpty());
        result.setFailedReasons(failedReasons);
        return result;
    }

    public TaskInstance rotateObjectStorageCredential(Long id, ChangeObjectStorageCredentialParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance transferToDistributed(Long id, TransferToDistributedParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public CheckObLinkResult<ObproxyCluster> checkObLinksForOb(Long id, CheckObLinkParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    // end of operations

    // upgrade and standby: upgrade path and upgrade, switchover, failover, disconnect

    public UpgradePath getUpgradePath(Long id, UpgradeObClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance upgradeCluster(Long id, UpgradeObClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public ObClusterPreCheckResult switchoverPreCheck(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance switchover(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public ObClusterPreCheckResult failoverPreCheck(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance failover(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public ObClusterPreCheckResult disconnectStandbyClusterPreCheck(Long id, DisconnectStandbyClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public TaskInstance disconnectStandbyCluster(Long id, DisconnectStandbyClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    // end of upgrade and standby
}
