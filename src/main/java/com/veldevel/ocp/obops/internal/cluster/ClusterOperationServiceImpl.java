package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.certificate.CertificateService;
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
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;
import com.veldevel.ocp.obops.internal.arbitration.task.RemoveArbitrationSubtask;
import com.veldevel.ocp.obops.internal.arbitration.task.SetArbitrationSubtask;
import com.veldevel.ocp.obops.internal.arbitration.task.StartArbitrationServiceSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.ChangeObjectStorageCredentialSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SetSslClientAuthenticationSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.WriteSslCertificatesSubtask;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.OperationsOperator;
import com.veldevel.ocp.service.credential.CredentialServiceImpl;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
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

    @Autowired
    private ArbitrationManager arbitrationManager;
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private CredentialServiceImpl credentialService;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;

    /** Starts the arbitration service and adds it to the cluster, at once; the pre-check's reasons refuse it. */
    public void addArbitration(Long id, AddArbitrationParam param) {
        ArbitrationManager.requirePassed(arbitrationPreCheck(List.of(id), param, false));
        arbitrationManager.setArbitration(id, arbitrationManager.startService(param.getHostId(), param.getPort())
                .getId());
    }

    public TaskInstance addArbitrationAsync(Long id, AddArbitrationParam param) {
        ArbitrationManager.requirePassed(arbitrationPreCheck(List.of(id), param, false));
        return submitSetArbitration("Add", List.of(id), param);
    }

    public TaskInstance replaceArbitration(Long id, ReplaceArbitrationParam param) {
        ArbitrationManager.requirePassed(arbitrationPreCheck(List.of(id), param, true));
        return submitSetArbitration("Replace", List.of(id), param);
    }

    public void removeArbitration(Long id) {
        ArbitrationManager.requirePassed(arbitrationManager.checkClusters(List.of(id), true, null));
        arbitrationManager.removeArbitration(id);
    }

    public TaskInstance removeArbitrationAsync(Long id) {
        return submitRemoveArbitration(List.of(id));
    }

    public CommonCheckResult batchAddArbitrationPreCheck(BatchAddArbitrationParam param) {
        return checkResult(arbitrationPreCheck(param.getClusterIds(), param, false));
    }

    public TaskInstance batchAddArbitration(BatchAddArbitrationParam param) {
        ArbitrationManager.requirePassed(arbitrationPreCheck(param.getClusterIds(), param, false));
        return submitSetArbitration("Add", param.getClusterIds(), param);
    }

    public CommonCheckResult batchReplaceArbitrationPreCheck(BatchReplaceArbitrationParam param) {
        return checkResult(arbitrationPreCheck(param.getClusterIds(), param, true));
    }

    public TaskInstance batchReplaceArbitration(BatchReplaceArbitrationParam param) {
        ArbitrationManager.requirePassed(arbitrationPreCheck(param.getClusterIds(), param, true));
        return submitSetArbitration("Replace", param.getClusterIds(), param);
    }

    public TaskInstance batchRemoveArbitration(BatchRemoveArbitrationParam param) {
        return submitRemoveArbitration(param.getClusterIds());
    }

    /**
     * Why the arbitration service of the param cannot be added to (replace false) or replace that of (true) each
     * cluster, or nothing.
     */
    private List<String> arbitrationPreCheck(List<Long> clusterIds, AddArbitrationParam param, boolean replace) {
        List<String> reasons = arbitrationManager.checkHost(param.getHostId(), param.getPort());
        reasons.addAll(arbitrationManager.checkClusters(clusterIds, replace,
                arbitrationManager.address(param.getHostId(), param.getPort())));
        return reasons;
    }

    private TaskInstance submitSetArbitration(String action, List<Long> clusterIds, AddArbitrationParam param) {
        return taskInstanceManager.submit(action + " arbitration service of clusters " + clusterIds,
                Map.of("clusterIds", StringUtils.join(clusterIds, ","), "hostId", param.getHostId(), "port",
                        param.getPort()),
                List.of(StartArbitrationServiceSubtask.class, SetArbitrationSubtask.class));
    }

    private TaskInstance submitRemoveArbitration(List<Long> clusterIds) {
        ArbitrationManager.requirePassed(arbitrationManager.checkClusters(clusterIds, true, null));
        return taskInstanceManager.submit("Remove arbitration service of clusters " + clusterIds,
                Map.of("clusterIds", StringUtils.join(clusterIds, ",")), List.of(RemoveArbitrationSubtask.class));
    }

    private static CommonCheckResult checkResult(List<String> reasons) {
        CommonCheckResult result = new CommonCheckResult();
        result.setPassed(reasons.isEmpty());
        result.setFailedReasons(reasons);
        return result;
    }

    /** Turns SSL on with the certificate group: its files go to each server, then the cluster requires SSL. */
    public TaskInstance enableSSL(Long id, EnableObSSLParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ExceptionUtils.illegalArgs(cluster.getSslCertificateGroupId() == null, ErrorCodes.OB_SSL_ALREADY_ENABLED,
                cluster.getName(), cluster.getSslCertificateGroupId());
        return submitSsl("Enable SSL", cluster, param.getCertificateGroupId());
    }

    /** Puts another certificate group's files in place on a cluster whose SSL is on. */
    public TaskInstance updateSSLCertificates(Long id, EnableObSSLParam param) {
        return submitSsl("Update SSL certificates", sslEnabledCluster(id), param.getCertificateGroupId());
    }

    /** Turns SSL off, then deletes the servers' SSL files. */
    public TaskInstance disableSSL(Long id) {
        ObClusterEntity cluster = sslEnabledCluster(id);
        return taskInstanceManager.submit("Disable SSL of cluster " + cluster.getName(), Map.of("clusterId", id),
                List.of(SetSslClientAuthenticationSubtask.class, WriteSslCertificatesSubtask.class));
    }

    private ObClusterEntity sslEnabledCluster(Long id) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ExceptionUtils.illegalArgs(cluster.getSslCertificateGroupId() != null, ErrorCodes.OB_SSL_NOT_ENABLED,
                cluster.getName());
        return cluster;
    }

    private TaskInstance submitSsl(String action, ObClusterEntity cluster, Long certificateGroupId) {
        Set<FileKind> missing = EnumSet.allOf(FileKind.class);
        missing.removeAll(certificateService.getFileContents(certificateGroupId).keySet());
        ExceptionUtils.illegalArgs(missing.isEmpty(), ErrorCodes.OB_SSL_CERTIFICATE_GROUP_INCOMPLETE,
                certificateGroupId, missing);
        return taskInstanceManager.submit(action + " of cluster " + cluster.getName(),
                Map.of("clusterId", cluster.getId(), "certificateGroupId", certificateGroupId),
                List.of(WriteSslCertificatesSubtask.class, SetSslClientAuthenticationSubtask.class));
    }

    /**
     * Hands the licence file to the cluster, which verifies it: its refusal comes back as OB_LICENSE_REFUSED with
     * the cluster's reason; once loaded, the licence as the cluster shows it.
     */
    public ObLicenseInfo importLicense(Long id, MultipartFile file) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        OperationsOperator operations = operatorFactory.createObOperator(id).operations();
        try {
            operations.loadLicense(new String(file.getBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (OcpException e) {
            throw new OcpException(e.getCause(), ErrorCodes.OB_LICENSE_REFUSED, cluster.getName(),
                    e.getCause().getMessage());
        }
        return operations.getLicense();
    }

    public TaskInstance switchCgroup(Long id, SwitchClusterCGroupParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    public CommonCheckResult cgroupConfigCheck(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    /**
     * Gives every object-storage path of the cluster the new access id and key, in a task that keeps the key
     * encrypted; a cluster that uses no object storage is refused.
     */
    public TaskInstance rotateObjectStorageCredential(Long id, ChangeObjectStorageCredentialParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ExceptionUtils.illegalArgs(!operatorFactory.createObOperator(id).operations().listStoragePaths().isEmpty(),
                ErrorCodes.OB_OBJECT_STORAGE_NOT_USED, cluster.getName());
        return taskInstanceManager.submit("Rotate object storage credential of cluster " + cluster.getName(),
                Map.of("clusterId", id, "accessId", param.getAccessId(), "accessKey",
                        credentialService.encrypt(param.getAccessKey())),
                List.of(ChangeObjectStorageCredentialSubtask.class));
    }

    public TaskInstance transferToDistributed(Long id, TransferToDistributedParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    /**
     * Whether the proxyro user, which proxies link with, signs in to the cluster with the given password, and the
     * proxy clusters the platform links to this cluster. The platform keeps no proxy clusters until proxies are
     * managed, so that list is empty for now.
     */
    public CheckObLinkResult<ObproxyCluster> checkObLinksForOb(Long id, CheckObLinkParam param) {
        ConnectProperties root = operatorFactory.createObOperator(id).getConnectProperties();
        ObOperator proxyro = new ObOperator(root.toBuilder().username("proxyro")
                .password(param.getProxyroPassword()).build());
        CheckObLinkResult<ObproxyCluster> result = new CheckObLinkResult<>();
        try {
            proxyro.query("SELECT 1", Integer.class);
            result.setPassed(true);
        } catch (OcpException e) {
            result.setPassed(false);
            result.setFailedReason(e.getCause().getMessage());
        }
        result.setObproxyClusters(List.of());
        return result;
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
