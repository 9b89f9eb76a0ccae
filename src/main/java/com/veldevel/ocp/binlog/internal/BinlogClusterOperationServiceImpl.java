/*
 * Carries out binlog cluster lifecycle requests in three steps: it validates the request, records
 * a status on the cluster row, and hands the cluster with its server rows to the shared subtask
 * for submission. Creation inserts a new cluster in CREATING, with an encrypted password and
 * parameter rows copied from an optional template, and gets server rows for the chosen hosts from
 * the subtask. Every other operation loads an idle cluster through nullSafeGetIdle, saves its
 * in-progress status and submits with the existing servers. Each submission passes a task name, a
 * comma-separated step list, the end status as text and, for upgrade only, a target version.
 */
package com.veldevel.ocp.binlog.internal;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.binlog.BinlogClusterOperationService;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogParameterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.data.util.Version;
import org.springframework.stereotype.Service;

/** Binlog cluster operations: each checks the cluster, marks its operation status and runs as a task. */
@Service
@RequiredArgsConstructor
public class BinlogClusterOperationServiceImpl implements BinlogClusterOperationService {

    private final BinlogClusterServiceImpl clusterService;
    private final BinlogClusterRepository clusterRepository;
    private final BinlogServerRepository serverRepository;
    private final BinlogParameterRepository parameterRepository;
    private final BinlogParameterTemplateRepository templateRepository;
    private final HostService hostService;
    private final CredentialService credentialService;
    private final BinlogServersSubtask subtask;
    private final ObjectMapper objectMapper;

    @Override
    @SneakyThrows
    public TaskInstance createBinlogCluster(CreateBinlogClusterRequest request) {
        // Cluster names must be unique, and this check runs before anything is saved.
        ExceptionUtils.illegalArgs(!clusterRepository.existsByName(request.getName()),
                "binlog cluster " + request.getName() + " exists");
        // Duplicate host ids are dropped, so each host is passed once; every host is resolved
        // before the cluster row is written.
        var hosts = request.getHostIds().stream().distinct().map(hostService::nullSafeGetHostEntity).toList();
        // Only the lookup of a package for the requested version matters here; its result is
        // discarded.
        subtask.nullSafeGetPackage(request.getVersion());
        Long templateId = request.getParameterTemplateId();
        // Without a template, the cluster gets no parameter rows. With one, the template's stored
        // JSON text is read into a name-to-value map, and an unknown template id fails with
        // NotFoundException.
        Map<String, String> parameters = templateId == null ? Map.of() : objectMapper.readValue(templateRepository
                .findById(templateId).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        "binlog parameter template " + templateId)).getParameters(), new TypeReference<>() {});
        // Request fields are copied by Beans.copy; the encrypted password set on the next line
        // replaces any password value the copy put there.
        BinlogClusterEntity cluster = copy(request, new BinlogClusterEntity());
        cluster.setPassword(credentialService.encrypt(request.getPassword()));
        cluster.setStatus(BinlogClusterStatus.CREATING);
        cluster.setCreateTime(OffsetDateTime.now());
        // On a new row, the update time equals the create time.
        cluster.setUpdateTime(cluster.getCreateTime());
        // The id of the saved entity is the cluster id that the parameter rows below reference.
        BinlogClusterEntity saved = clusterRepository.save(cluster);
        parameters.forEach((name, value) -> {
            BinlogParameterEntity parameter = new BinlogParameterEntity();
            parameter.setClusterId(saved.getId());
            parameter.setName(name);
            parameter.setValue(value);
            parameterRepository.save(parameter);
        });
        // Unlike the other operations, create takes its servers from subtask.newServers for the
        // deduplicated hosts; its steps are install then start, ending in RUNNING, and it passes
        // no version.
        return subtask.submit("Create", saved, subtask.newServers(saved, hosts), "install,start", "RUNNING", null);
    }

    @Override
    public TaskInstance deleteBinlogCluster(Long clusterId) {
        // Delete, start, stop and restart differ only in task name, in-progress status, step list
        // and end status, and none of them passes a version.
        return operate(clusterId, "Delete", BinlogClusterStatus.DELETING, "delete", "DELETED", null);
    }

    @Override
    public TaskInstance startBinlogCluster(Long clusterId) {
        return operate(clusterId, "Start", BinlogClusterStatus.STARTING, "start", "RUNNING", null);
    }

    @Override
    public TaskInstance stopBinlogCluster(Long clusterId) {
        return operate(clusterId, "Stop", BinlogClusterStatus.STOPPING, "stop", "STOPPED", null);
    }

    @Override
    public TaskInstance restartBinlogCluster(Long clusterId) {
        // Restart runs stop then start, and like start it ends in RUNNING.
        return operate(clusterId, "Restart", BinlogClusterStatus.RESTARTING, "stop,start", "RUNNING", null);
    }

    @Override
    public TaskInstance upgradeBinlogCluster(Long clusterId, UpgradeBinlogClusterRequest request) {
        // The current version is read here without the idle check; operate performs that check
        // afterwards.
        String current = clusterService.nullSafeGet(clusterId).getVersion();
        // Only a strictly newer version passes: 1.1.0 over 1.0.0 is accepted, while 1.0.0 over
        // 1.0.0 is refused.
        ExceptionUtils.illegalArgs(Version.parse(request.getVersion()).isGreaterThan(Version.parse(current)),
                "version " + request.getVersion() + " is not newer than " + current);
        // The package for the target version is looked up before operate changes the cluster
        // status.
        subtask.nullSafeGetPackage(request.getVersion());
        // The steps are install, stop, start, and upgrade is the only operation that passes a
        // non-null version to operate.
        return operate(clusterId, "Upgrade", BinlogClusterStatus.UPGRADING, "install,stop,start", "RUNNING",
                request.getVersion());
    }

    /** The cluster, refused while another operation runs on it. */
    BinlogClusterEntity nullSafeGetIdle(Long clusterId) {
        BinlogClusterEntity cluster = clusterService.nullSafeGet(clusterId);
        // Any status whose isOperation() is true blocks a new operation, and the message names the
        // cluster and that status.
        ExceptionUtils.illegalArgs(!cluster.getStatus().isOperation(),
                "binlog cluster " + cluster.getName() + " is " + cluster.getStatus());
        return cluster;
    }

    /**
     * The in-progress status is saved before the task is submitted, so a later request meets the
     * busy status in nullSafeGetIdle; servers are passed in id order.
     */
    private TaskInstance operate(Long clusterId, String name, BinlogClusterStatus during, String steps, String end,
            String version) {
        BinlogClusterEntity cluster = nullSafeGetIdle(clusterId);
        cluster.setStatus(during);
        clusterRepository.save(cluster);
        return subtask.submit(name, cluster, serverRepository.findByClusterIdOrderById(clusterId), steps, end,
                version);
    }
}
