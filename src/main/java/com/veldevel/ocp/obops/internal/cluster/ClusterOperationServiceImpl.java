/*
 * Carries out changes to managed clusters. Long operations first record a cluster or move its
 * status in the metadata, then submit a task. The task's context holds clusterId and other values,
 * and its subtask classes run in the order given. Short operations act at once over SQL as
 * root@sys. changeStatus is the common gate: it refuses a cluster whose status is not among those
 * allowed and saves the new status before the task is submitted. Arbitration requests go through
 * ArbitrationManager, whose reasons refuse them; upgrade and standby calls are handed on to their
 * managers.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.certificate.CertificateService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.CheckServerResourceResult;
import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;
import com.veldevel.ocp.obops.cluster.model.TakeOverClusterPreCheckResult;
import com.veldevel.ocp.obops.cluster.param.AddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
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
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.UpgradePath;
import com.veldevel.ocp.obops.common.param.DisconnectStandbyClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;
import com.veldevel.ocp.obops.internal.arbitration.task.SetArbitrationSubtask;
import com.veldevel.ocp.obops.internal.arbitration.task.StartArbitrationServiceSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.AddZonesAndServersSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.BootstrapClusterSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.ChangeObjectStorageCredentialSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.CleanObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.ForgetClusterSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.InstallObPackageSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.MakeStandbySubtask;
import com.veldevel.ocp.obops.internal.cluster.task.RestartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SetProxyroPasswordSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SetReadOnlySubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SetSslClientAuthenticationSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.StopObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SwitchCgroupSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SyncClusterSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.WriteSslCertificatesSubtask;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.ServerRow;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.OperationsOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** The operations that change a managed cluster: long ones as tasks (host agents, SQL), the others at once. */
@Service
public class ClusterOperationServiceImpl {

    // life cycle

    private static final Pattern SIZE = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*([KMGTP]?)B?");

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    /**
     * Turns map values, such as parameters and packageByZone, into JSON strings for the task
     * context.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /** Records the cluster (CREATING) and its servers, then a task installs, bootstraps and syncs it. */
    @Transactional
    @SneakyThrows
    public TaskInstance createCluster(CreateObClusterParam param) {
        // Names are unique among managed clusters, and this check comes before anything is
        // written.
        ExceptionUtils.require(clusterRepository.findByName(param.getName()).isEmpty(),
                ErrorCodes.OB_CLUSTER_ALREADY_EXISTS, param.getName());
        // The package is resolved before anything is saved, so an unknown rpmName leaves no trace.
        SoftwarePackageMeta rpm = nullSafeGetPackage(param.getRpmName());
        Long primaryId = param.getPrimaryClusterInfo() == null ? null : param.getPrimaryClusterInfo().getClusterId();
        // For a standby, the primary's root@sys password is proven first by a test sign-in; a
        // wrong one stops creation here.
        if (primaryId != null) {
            signIn(operatorFactory.createObOperator(primaryId).getConnectProperties()
                    .withPassword(param.getPrimaryClusterInfo().getRootSysPassword()));
        }
        ObClusterEntity cluster = newCluster(param.getName(), param.getObClusterId(), ObClusterStatus.CREATING);
        cluster.setDescription(param.getDescription());
        // The cluster is saved before its servers so they can carry its generated id.
        cluster = clusterRepository.save(cluster);
        // Each host must be ONLINE, as newServer checks while recording each server.
        newServers(cluster.getId(), param.getZones(), param.getRpcPort(), param.getSqlPort(), param.getHomePath());
        // Passwords go to the credential store under the cluster name, tenant sys and user root,
        // with proxyro's only when it is given.
        keepPasswords(param.getName(), param.getPassword(), param.getObproxyUserPassword());
        // A mutable copy, since primaryClusterId and clusterId are added below. Parameters travel
        // as a JSON string, and as an empty object when none are given.
        Map<String, Object> values = new HashMap<>(Map.of("rpmName", rpm.getName(), "packageBucket",
                rpm.getBucketName(), "packageName", rpm.getPackageName(), "parameters",
                objectMapper.writeValueAsString(MapUtils.emptyIfNull(param.getParameters()))));
        // The order matters: install, start, bootstrap, then set proxyro's password. MakeStandby
        // is added only for a standby, and sync always comes last.
        List<Class<? extends Subtask>> subtasks = new ArrayList<>(List.of(InstallObPackageSubtask.class,
                StartObServerSubtask.class, BootstrapClusterSubtask.class, SetProxyroPasswordSubtask.class));
        if (primaryId != null) {
            values.put("primaryClusterId", primaryId);
            subtasks.add(MakeStandbySubtask.class);
        }
        subtasks.add(SyncClusterSubtask.class);
        // clusterId is put last, after the cluster row has its id.
        values.put("clusterId", cluster.getId());
        return taskInstanceManager.submit("Create cluster " + cluster.getName(), values, subtasks);
    }

    /** Checks each host's CPU cores and memory against a server's; without hostIds, the cluster's hosts. */
    public List<CheckServerResourceResult> checkServerResource(Long id, CheckServerResourceParam param) {
        // Explicit hostIds win. With none but an id, the distinct hosts of the cluster's servers
        // are used. With neither, the list is empty, and so is the result.
        List<Long> hostIds = CollectionUtils.isNotEmpty(param.getHostIds()) || id == null
                ? ListUtils.emptyIfNull(param.getHostIds())
                : clusterDaoManager.listServers(clusterDaoManager.nullSafeGetCluster(id).getId()).stream()
                        .map(ObServerEntity::getHostId).filter(Objects::nonNull).distinct().toList();
        // A blank memory size is 0 bytes and a missing CPU count is 0, so an absent requirement
        // never fails a host.
        long memory = size(param.getMemorySize());
        int cpuCount = ObjectUtils.defaultIfNull(param.getCpuCount(), 0);
        return hostIds.stream().map(hostId -> {
            // An unknown host id throws NotFoundException and ends the whole check.
            HostEntity host = host(hostId);
            List<String> reasons = new ArrayList<>();
            // A host with no recorded CPU count counts as 0 cores. Example: 8 cores against
            // cpuCount 16 gives one reason.
            if (ObjectUtils.defaultIfNull(host.getCpuCount(), 0) < cpuCount) {
                reasons.add("the host has " + host.getCpuCount() + " CPU cores, fewer than " + cpuCount);
            }
            // Memory is compared in bytes after size converts the request. Example: "16G" needs
            // 17179869184 bytes.
            if (ObjectUtils.defaultIfNull(host.getMemoryBytes(), 0L) < memory) {
                reasons.add("the host has " + host.getMemoryBytes() + " bytes of memory, less than " + memory);
            }
            CheckServerResourceResult result = new CheckServerResourceResult();
            result.setHostId(hostId);
            result.setHostAddress(host.getInnerIpAddress());
            result.setCpuCount(host.getCpuCount());
            result.setMemoryBytes(host.getMemoryBytes());
            result.setPassed(reasons.isEmpty());
            result.setFailedReasons(reasons);
            return result;
        }).toList();
    }

    /** Checks the sizes, that system_memory is below memory_limit, and that memory and CPUs fit each host. */
    public CommonCheckResult validatePerformanceParams(ValidatePerformanceParamsParam param) {
        // Missing parameters count as absent: cpu_count defaults to "0", and a missing
        // memory_limit is null, which size reads as 0.
        Map<String, String> parameters = MapUtils.emptyIfNull(param.getParameters());
        CheckServerResourceParam resources = new CheckServerResourceParam();
        resources.setHostIds(param.getHostIds());
        resources.setCpuCount(Integer.valueOf(parameters.getOrDefault("cpu_count", "0")));
        resources.setMemorySize(parameters.get("memory_limit"));
        List<String> reasons = new ArrayList<>();
        // Each host's reasons are prefixed with its address, so reasons from several hosts stay
        // apart in one list.
        checkServerResource(null, resources).forEach(host -> host.getFailedReasons()
                .forEach(reason -> reasons.add(host.getHostAddress() + ": " + reason)));
        long memoryLimit = size(parameters.get("memory_limit"));
        // The two are compared only when memory_limit is set. Example: memory_limit "8G" with
        // system_memory "8G" fails, while "4G" passes.
        if (memoryLimit > 0 && size(parameters.get("system_memory")) >= memoryLimit) {
            reasons.add("system_memory must be less than memory_limit");
        }
        // The results are not used; these calls only reject a malformed size by throwing.
        size(parameters.get("datafile_size"));
        size(parameters.get("log_disk_size"));
        return checkResult(reasons);
    }

    /** Signs in as root@sys and reads the cluster; fails on a managed name or an unmanaged server host. */
    public TakeOverClusterPreCheckResult takeOverClusterPreCheck(TakeOverClusterPreCheckParam param) {
        // The sign-in uses the given address and port as root of the sys tenant, and a failed
        // first query becomes OB_CLUSTER_SIGN_IN_FAILED.
        ClusterOperator operator = signIn(ConnectProperties.builder().address(param.getAddress())
                .port(param.getPort()).tenantName("sys").username("root").password(param.getRootSysPassword())
                .build()).cluster();
        TakeOverClusterPreCheckResult result = new TakeOverClusterPreCheckResult();
        // cluster, cluster_id and min_observer_version are read from the cluster's parameters;
        // cluster_id must be numeric for Long.valueOf.
        result.setClusterName(operator.getParameter("cluster"));
        result.setObClusterId(Long.valueOf(operator.getParameter("cluster_id")));
        result.setObVersion(operator.getParameter("min_observer_version"));
        List<ServerRow> rows = operator.listServers();
        // Hosts are matched by inner IP. When two hosts share an IP, the merge keeps the first.
        Map<String, Long> hostIds = hostRepository.findByInnerIpAddressIn(rows.stream().map(ServerRow::getSvrIp)
                .toList()).stream().collect(Collectors.toMap(HostEntity::getInnerIpAddress, HostEntity::getId,
                (a, b) -> a));
        List<String> reasons = new ArrayList<>();
        // A name already used by a managed cluster is a reason, but the servers are still listed.
        if (clusterRepository.findByName(result.getClusterName()).isPresent()) {
            reasons.add("a cluster named " + result.getClusterName() + " is managed already");
        }
        result.setServers(rows.stream().map(row -> {
            Server server = new Server();
            server.setIp(row.getSvrIp());
            server.setPort(row.getSvrPort());
            server.setSqlPort(row.getSqlPort());
            server.setZoneName(row.getZone());
            server.setHostId(hostIds.get(row.getSvrIp()));
            server.setVersion(row.getBuildVersion());
            // Only the exact text "YES" marks a server as holding the root service.
            server.setWithRootserver("YES".equals(row.getWithRootserver()));
            // A server whose IP matches no host keeps a null hostId and adds a reason.
            if (server.getHostId() == null) {
                reasons.add("the host " + row.getSvrIp() + " of a server is not managed");
            }
            return server;
        }).toList());
        // The check passes only when neither the name nor any server gave a reason.
        result.setPassed(reasons.isEmpty());
        result.setFailedReasons(reasons);
        return result;
    }

    /** Records the cluster the pre-check finds (TAKING_OVER), then a task sets proxyro and syncs it. */
    @Transactional
    public TaskInstance takeOverCluster(TakeOverClusterParam param) {
        // The pre-check runs again on the take-over request, so the sign-in and all checks happen
        // when the request is made.
        TakeOverClusterPreCheckResult check = takeOverClusterPreCheck(param);
        // Any reason refuses the take-over, with all reasons joined by "; ".
        ExceptionUtils.require(check.isPassed(), ErrorCodes.OB_CLUSTER_TAKE_OVER_REFUSED, check.getClusterName(),
                String.join("; ", check.getFailedReasons()));
        ObClusterEntity cluster = newCluster(check.getClusterName(), check.getObClusterId(),
                ObClusterStatus.TAKING_OVER);
        cluster.setObVersion(check.getObVersion());
        Long id = clusterRepository.save(cluster).getId();
        for (Server server : check.getServers()) {
            // Server fields are copied by name into a new entity, which is then tied to the new
            // cluster's id.
            ObServerEntity entity = copy(server, new ObServerEntity());
            entity.setObClusterId(id);
            serverRepository.save(entity);
        }
        // The proxyro password is stored only when it is given.
        keepPasswords(cluster.getName(), param.getRootSysPassword(), param.getProxyroPassword());
        // The take-over task has no install or start steps, since the servers already run.
        return submit("Take over cluster", cluster, Map.of(), SetProxyroPasswordSubtask.class,
                SyncClusterSubtask.class);
    }

    /** Stops managing the cluster (MOVING_OUT): a task forgets its records, leaving it running. */
    public TaskInstance moveOutCluster(Long id, MoveOutClusterParam param) {
        // Allowed from RUNNING, STOPPED or UNAVAILABLE; MOVING_OUT is saved before the task is
        // submitted.
        return submit("Move out cluster", changeStatus(id, ObClusterStatus.MOVING_OUT, ObClusterStatus.RUNNING,
                ObClusterStatus.STOPPED, ObClusterStatus.UNAVAILABLE), Map.of(), ForgetClusterSubtask.class);
    }

    /** Deletes the cluster in any state: a task cleans each observer (but skipped ones), then forgets it. */
    public TaskInstance deleteCluster(Long id, DeleteObClusterRequest request) {
        // Every status except DELETING is allowed, so a second delete of the same cluster is
        // refused.
        ObClusterEntity cluster = changeStatus(id, ObClusterStatus.DELETING,
                ArrayUtils.removeElement(ObClusterStatus.values(), ObClusterStatus.DELETING));
        // The server ids to skip travel as one comma-joined string, empty when none are given.
        // Example: ids 4 and 9 become "4,9".
        return submit("Delete cluster", cluster, Map.of("skipServerIds",
                StringUtils.join(ListUtils.emptyIfNull(request.getSkipHostOperationServerIds()), ',')),
                CleanObServerSubtask.class, ForgetClusterSubtask.class);
    }

    public TaskInstance startCluster(Long id, StartClusterRequest request) {
        // Allowed only from STOPPED or UNAVAILABLE; the sync step ends the task.
        return submit("Start cluster", changeStatus(id, ObClusterStatus.STARTING, ObClusterStatus.STOPPED,
                ObClusterStatus.UNAVAILABLE), Map.of(), StartObServerSubtask.class, SyncClusterSubtask.class);
    }

    public TaskInstance startInReadOnly(Long id) {
        // The same as startCluster, with SetReadOnly between starting the servers and the sync.
        return submit("Start cluster read-only", changeStatus(id, ObClusterStatus.STARTING, ObClusterStatus.STOPPED,
                ObClusterStatus.UNAVAILABLE), Map.of(), StartObServerSubtask.class, SetReadOnlySubtask.class,
                SyncClusterSubtask.class);
    }

    public TaskInstance stopCluster(Long id, StopClusterRequest request) {
        // A null freezeServer becomes false, and no sync step follows the stop.
        return submit("Stop cluster", changeStatus(id, ObClusterStatus.STOPPING, ObClusterStatus.RUNNING,
                ObClusterStatus.UNAVAILABLE), Map.of("freeze", Boolean.TRUE.equals(request.getFreezeServer())),
                StopObServerSubtask.class);
    }

    public TaskInstance restartCluster(Long id, RestartClusterParam param) {
        // rolling defaults to false when null, and zoneNames are comma-joined, empty when none are
        // given.
        return submit("Restart cluster", changeStatus(id, ObClusterStatus.RESTARTING, ObClusterStatus.RUNNING,
                ObClusterStatus.UNAVAILABLE), Map.of("rolling", Boolean.TRUE.equals(param.getRolling()),
                "zoneNames", StringUtils.join(ListUtils.emptyIfNull(param.getZoneNames()), ',')),
                RestartObServerSubtask.class, SyncClusterSubtask.class);
    }

    public void changePassword(Long id, ChangeObPasswordParam param) {
        // This gate reads the status directly and leaves it unchanged, since no task follows.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ExceptionUtils.require(cluster.getStatus() == ObClusterStatus.RUNNING, ErrorCodes.OB_CLUSTER_STATUS_INVALID,
                cluster.getName(), cluster.getStatus(), "only a running cluster's password can change");
        // The server changes the password first. The stored credential is updated only after that
        // call returns, so a call that throws leaves the store as it was.
        operatorFactory.createObOperator(id).user().changePassword("root", param.getNewPassword());
        credentialService.saveObPassword(cluster.getName(), "sys", "root", param.getNewPassword());
    }

    private static ObClusterEntity newCluster(String name, Long obClusterId, ObClusterStatus status) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(name);
        cluster.setObClusterId(obClusterId);
        // Every cluster made here gets type PRIMARY, and its update time starts equal to its
        // create time.
        cluster.setType("PRIMARY");
        cluster.setStatus(status);
        cluster.setCreateTime(OffsetDateTime.now());
        cluster.setUpdateTime(cluster.getCreateTime());
        return cluster;
    }

    private HostEntity host(Long id) {
        // An unknown id becomes NotFoundException, naming the kind "Host" and the id.
        return hostRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Host", id));
    }

    private SoftwarePackageMeta nullSafeGetPackage(String rpmName) {
        // The keyword search may return near matches, so only an exact name is taken, the first
        // one if several match.
        return softwarePackageService.listPackages(QueryPackageParam.builder().keyword(rpmName).build(),
                Pageable.unpaged()).stream().filter(p -> p.getName().equals(rpmName)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.SOFTWARE_PACKAGE_NOT_FOUND, rpmName));
    }

    /** Records a server (CREATING) on each ONLINE host of the zones; their ids. */
    private List<String> newServers(Long clusterId, List<CreateObClusterParam.ZoneParam> zones, Integer rpcPort,
            Integer sqlPort, String homePath) {
        List<String> ids = new ArrayList<>();
        for (CreateObClusterParam.ZoneParam zone : zones) {
            // Servers are recorded zone by zone and host by host. Their ids are returned as
            // strings so callers can comma-join them into serverIds.
            for (Long hostId : zone.getHostIds()) {
                ids.add(newServer(clusterId, zone.getName(), hostId, rpcPort, sqlPort, homePath).getId().toString());
            }
        }
        return ids;
    }

    private ObServerEntity newServer(Long clusterId, String zoneName, Long hostId, Integer rpcPort, Integer sqlPort,
            String homePath) {
        HostEntity host = host(hostId);
        // Only an ONLINE host can take a server; any other status throws
        // COMPUTE_HOST_STATUS_INVALID with the host's address.
        ExceptionUtils.require(host.getStatus() == HostStatus.ONLINE, ErrorCodes.COMPUTE_HOST_STATUS_INVALID,
                host.getInnerIpAddress(), host.getStatus(), "a server's host must be ONLINE");
        ObServerEntity server = new ObServerEntity();
        server.setObClusterId(clusterId);
        server.setZoneName(zoneName);
        server.setHostId(hostId);
        server.setIp(host.getInnerIpAddress());
        // The rpc port, SQL port and home path are the same for every server recorded in one call.
        server.setPort(rpcPort);
        server.setSqlPort(sqlPort);
        server.setHomePath(homePath);
        server.setStatus(ObServerStatus.CREATING);
        return serverRepository.save(server);
    }

    private void keepPasswords(String clusterName, String rootPassword, String proxyroPassword) {
        // The root password is kept under the cluster name, tenant sys and user root, the same key
        // changePassword updates.
        credentialService.saveObPassword(clusterName, "sys", "root", rootPassword);
        if (proxyroPassword != null) {
            credentialService.saveObPassword(clusterName, "sys", "proxyro", proxyroPassword);
        }
    }

    /** An operator of the properties, after a first statement proves the sign-in. */
    private static ObOperator signIn(ConnectProperties properties) {
        ObOperator operator = new ObOperator(properties);
        try {
            // A trivial query proves the credentials. Only OcpException is turned into the sign-in
            // error, which carries "address:port", the full user name and the cause's message.
            operator.query("SELECT 1", Integer.class);
        } catch (OcpException e) {
            throw new IllegalArgumentException(ErrorCodes.OB_CLUSTER_SIGN_IN_FAILED, properties.getAddress() + ":"
                    + properties.getPort(), properties.getFullUsername(), e.getCause().getMessage());
        }
        return operator;
    }

    private ObClusterEntity changeStatus(Long id, ObClusterStatus status, ObClusterStatus... allowed) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // Example: stopCluster on a STOPPED cluster fails here, since it allows only RUNNING and
        // UNAVAILABLE; the message names the target status.
        ExceptionUtils.require(ArrayUtils.contains(allowed, cluster.getStatus()), ErrorCodes.OB_CLUSTER_STATUS_INVALID,
                cluster.getName(), cluster.getStatus(), "it cannot go " + status);
        cluster.setStatus(status);
        // The update time moves with every status change.
        cluster.setUpdateTime(OffsetDateTime.now());
        // The saved entity is returned so callers can take its id and name for the task.
        return clusterRepository.save(cluster);
    }

    @SafeVarargs
    private TaskInstance submit(String name, ObClusterEntity cluster, Map<String, Object> values,
            Class<? extends Subtask>... subtasks) {
        // A copy is made, since the given map may be immutable. clusterId is put last, so it
        // overrides the same key in values.
        Map<String, Object> context = new HashMap<>(values);
        context.put("clusterId", cluster.getId());
        // The task name is the action followed by the cluster's name, and the subtasks run in the
        // order given.
        return taskInstanceManager.submit(name + " " + cluster.getName(), context, List.of(subtasks));
    }

    /** Bytes of a size such as "8G" or "512MB" (powers of 1024); null or empty is 0. */
    private static long size(String size) {
        // Blank input, not only null or empty, gives 0.
        if (StringUtils.isBlank(size)) {
            return 0;
        }
        Matcher matcher = SIZE.matcher(size.trim());
        // Anything other than a number with an optional K, M, G, T or P and an optional B is
        // refused, in any letter case, with the text in the message.
        ExceptionUtils.illegalArgs(matcher.matches(), "invalid size: " + size);
        // The unit's place in " KMGTP" is the power of 1024, and no unit matches the empty string
        // at 0. Examples: "8G" is 8 × 1024^3 = 8589934592, "1.5K" is 1536, and "100" is 100. The
        // cast drops any fraction of a byte.
        return (long) (Double.parseDouble(matcher.group(1))
                * Math.pow(1024, " KMGTP".indexOf(matcher.group(2).toUpperCase())));
    }

    // operations

    @Autowired
    private ArbitrationManager arbitrationManager;
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private HostAgentClient hostAgentClient;

    /** Starts the arbitration service and adds it to the cluster, at once; the pre-check's reasons refuse it. */
    public void addArbitration(Long id, AddArbitrationParam param) {
        // The pre-check runs first, so a refused request starts nothing. Here the service is
        // started and set within this call, not by a task.
        ArbitrationManager.requirePassed(arbitrationPreCheck(List.of(id), param, false));
        // startService returns the saved record, whose id setArbitration needs.
        arbitrationManager.setArbitration(id, arbitrationManager.startService(param.getHostId(), param.getPort())
                .getId());
    }

    public TaskInstance addArbitrationAsync(Long id, AddArbitrationParam param) {
        // Same checks as addArbitration, but the start and the set run later as a task.
        return submitSetArbitration(false, List.of(id), param);
    }

    public TaskInstance replaceArbitration(Long id, ReplaceArbitrationParam param) {
        // A replace needs each cluster to have a service whose address differs from the new one.
        return submitSetArbitration(true, List.of(id), param);
    }

    public void removeArbitration(Long id) {
        // Each cluster needs a current service. There is no host check, since nothing is started.
        ArbitrationManager.requirePassed(arbitrationManager.checkClusters(List.of(id), true, null));
        arbitrationManager.setArbitration(id, null);
    }

    public TaskInstance removeArbitrationAsync(Long id) {
        return submitRemoveArbitration(List.of(id));
    }

    public CommonCheckResult batchAddArbitrationPreCheck(BatchAddArbitrationParam param) {
        // Reports the reasons instead of throwing, so they can be shown before the batch is
        // submitted.
        return checkResult(arbitrationPreCheck(param.getClusterIds(), param, false));
    }

    public TaskInstance batchAddArbitration(BatchAddArbitrationParam param) {
        return submitSetArbitration(false, param.getClusterIds(), param);
    }

    public CommonCheckResult batchReplaceArbitrationPreCheck(BatchReplaceArbitrationParam param) {
        return checkResult(arbitrationPreCheck(param.getClusterIds(), param, true));
    }

    public TaskInstance batchReplaceArbitration(BatchReplaceArbitrationParam param) {
        // The batch replace uses the same replace checks as the single one, applied to every
        // cluster in the list.
        return submitSetArbitration(true, param.getClusterIds(), param);
    }

    public TaskInstance batchRemoveArbitration(BatchRemoveArbitrationParam param) {
        // The batch remove uses the same single task and the same checks as
        // removeArbitrationAsync.
        return submitRemoveArbitration(param.getClusterIds());
    }

    /** Why the param's service cannot be added to, or (replace) replace that of, each cluster; or nothing. */
    private List<String> arbitrationPreCheck(List<Long> clusterIds, AddArbitrationParam param, boolean replace) {
        // Host reasons and cluster reasons are joined. A missing host gives a null address, so the
        // address clash test cannot fire.
        List<String> reasons = arbitrationManager.checkHost(param.getHostId(), param.getPort());
        reasons.addAll(arbitrationManager.checkClusters(clusterIds, replace,
                arbitrationManager.address(param.getHostId(), param.getPort())));
        return reasons;
    }

    /** Refused on the pre-check's reasons; else a task that adds or (replace) replaces the service. */
    private TaskInstance submitSetArbitration(boolean replace, List<Long> clusterIds, AddArbitrationParam param) {
        ArbitrationManager.requirePassed(arbitrationPreCheck(clusterIds, param, replace));
        // clusterIds travel comma-joined, so clusters [3, 7] give "3,7". The first subtask puts
        // arbitrationServiceId into the context for the second.
        return taskInstanceManager.submit((replace ? "Replace" : "Add") + " arbitration service of clusters "
                + clusterIds, Map.of("clusterIds", StringUtils.join(clusterIds, ","), "hostId", param.getHostId(),
                "port", param.getPort()), List.of(StartArbitrationServiceSubtask.class, SetArbitrationSubtask.class));
    }

    private TaskInstance submitRemoveArbitration(List<Long> clusterIds) {
        ArbitrationManager.requirePassed(arbitrationManager.checkClusters(clusterIds, true, null));
        // Only SetArbitrationSubtask runs, and the context carries no arbitrationServiceId.
        return taskInstanceManager.submit("Remove arbitration service of clusters " + clusterIds,
                Map.of("clusterIds", StringUtils.join(clusterIds, ",")), List.of(SetArbitrationSubtask.class));
    }

    private static CommonCheckResult checkResult(List<String> reasons) {
        CommonCheckResult result = new CommonCheckResult();
        // The result passes exactly when the list of reasons is empty.
        result.setPassed(reasons.isEmpty());
        result.setFailedReasons(reasons);
        return result;
    }

    /** Turns SSL on with the certificate group: its files go to each server, then the cluster requires SSL. */
    public TaskInstance enableSSL(Long id, EnableObSSLParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // A set certificate group marks SSL as on, so enabling is refused when one is present.
        ExceptionUtils.illegalArgs(cluster.getSslCertificateGroupId() == null, ErrorCodes.OB_SSL_ALREADY_ENABLED,
                cluster.getName(), cluster.getSslCertificateGroupId());
        // The new group is not written to the cluster entity here; the subtasks get its id through
        // the context.
        return submitSsl("Enable SSL", cluster, param.getCertificateGroupId());
    }

    /** Puts another certificate group's files in place on a cluster whose SSL is on. */
    public TaskInstance updateSSLCertificates(Long id, EnableObSSLParam param) {
        // Requires SSL to be on, then runs the same steps as enabling, with the new group.
        return submitSsl("Update SSL certificates", sslEnabledCluster(id), param.getCertificateGroupId());
    }

    /** Turns SSL off, then deletes the servers' SSL files. */
    public TaskInstance disableSSL(Long id) {
        ObClusterEntity cluster = sslEnabledCluster(id);
        // The two subtasks run in the reverse of submitSsl's order, so the setting changes while
        // the files are still in place. No certificateGroupId is passed.
        return submit("Disable SSL of cluster", cluster, Map.of(), SetSslClientAuthenticationSubtask.class,
                WriteSslCertificatesSubtask.class);
    }

    private ObClusterEntity sslEnabledCluster(Long id) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ExceptionUtils.illegalArgs(cluster.getSslCertificateGroupId() != null, ErrorCodes.OB_SSL_NOT_ENABLED,
                cluster.getName());
        return cluster;
    }

    private TaskInstance submitSsl(String action, ObClusterEntity cluster, Long certificateGroupId) {
        // Every file kind must be in the group. The kinds found are removed from the full set, and
        // any left over are named in the error.
        Set<FileKind> missing = EnumSet.allOf(FileKind.class);
        missing.removeAll(certificateService.getFileContents(certificateGroupId).keySet());
        ExceptionUtils.illegalArgs(missing.isEmpty(), ErrorCodes.OB_SSL_CERTIFICATE_GROUP_INCOMPLETE,
                certificateGroupId, missing);
        // The files are written first, and then client authentication is set.
        return submit(action + " of cluster", cluster, Map.of("certificateGroupId", certificateGroupId),
                WriteSslCertificatesSubtask.class, SetSslClientAuthenticationSubtask.class);
    }

    /** Loads the licence file into the cluster, which verifies it (refusal: OB_LICENSE_REFUSED); the licence. */
    public ObLicenseInfo importLicense(Long id, MultipartFile file) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        OperationsOperator operations = operatorFactory.createObOperator(id).operations();
        try {
            // The uploaded file is read as UTF-8 text.
            operations.loadLicense(new String(file.getBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed read of the upload is rethrown unchecked.
            throw new UncheckedIOException(e);
        } catch (OcpException e) {
            // A refusal from the cluster keeps its cause and carries the cluster name and the
            // cause's message.
            throw new OcpException(e.getCause(), ErrorCodes.OB_LICENSE_REFUSED, cluster.getName(),
                    e.getCause().getMessage());
        }
        // The licence is read back after loading, so the caller gets the cluster's own view of it.
        return operations.getLicense();
    }

    /** A task writes each server's cgroup setting, sets enable_cgroup and restarts if it needs it. */
    public TaskInstance switchCgroup(Long id, SwitchClusterCGroupParam param) {
        // This is read before the status change. An edit level of STATIC_EFFECTIVE adds a restart
        // step; any other level leaves it out.
        boolean restart = "STATIC_EFFECTIVE".equals(operatorFactory.createObOperator(id).clusterResource()
                .getParameterEditLevel("enable_cgroup"));
        // Only a RUNNING cluster may switch, and it is marked OPERATING.
        ObClusterEntity cluster = changeStatus(id, ObClusterStatus.OPERATING, ObClusterStatus.RUNNING);
        // rolling is always true, so any restart in this task is a rolling one.
        Map<String, Object> values = Map.of("enableCgroup", param.getEnableCgroup(), "rolling", true);
        return restart ? submit("Switch cgroup of cluster", cluster, values, SwitchCgroupSubtask.class,
                RestartObServerSubtask.class, SyncClusterSubtask.class)
                : submit("Switch cgroup of cluster", cluster, values, SwitchCgroupSubtask.class,
                        SyncClusterSubtask.class);
    }

    /** Checks that each server's cgroup setting, as its agent reads it, agrees with enable_cgroup. */
    public CommonCheckResult cgroupConfigCheck(Long id) {
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
        // value expects false.
        Boolean expected = Boolean.valueOf(operatorFactory.createObOperator(id).cluster()
                .getParameter("enable_cgroup"));
        List<String> reasons = new ArrayList<>();
        for (ObServerEntity server : clusterDaoManager.listServers(id)) {
            // Each server's setting file is read through its host's agent and parsed by the
            // subtask's own rules; null means the server has no setting.
            Boolean actual = SwitchCgroupSubtask.parseSetting(
                    hostAgentClient.readFile(server.getIp(), SwitchCgroupSubtask.settingPath(server)));
            // expected is never null, so a null actual always counts as a mismatch.
            if (!expected.equals(actual)) {
                reasons.add(server.getIp() + ":" + server.getPort() + " has "
                        + (actual == null ? "no cgroup setting" : "enable_cgroup " + actual)
                        + " while the cluster has enable_cgroup " + expected);
            }
        }
        return checkResult(reasons);
    }

    /** A task gives the cluster's object-storage paths the new access id and key (kept encrypted). */
    public TaskInstance rotateObjectStorageCredential(Long id, ChangeObjectStorageCredentialParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // Refused when the cluster lists no storage path, since there would be nothing to change.
        ExceptionUtils.illegalArgs(!operatorFactory.createObOperator(id).operations().listStoragePaths().isEmpty(),
                ErrorCodes.OB_OBJECT_STORAGE_NOT_USED, cluster.getName());
        // The key is encrypted before it goes into the task context, while the access id goes as
        // given.
        return submit("Rotate object storage credential of cluster", cluster, Map.of("accessId", param.getAccessId(),
                "accessKey", credentialService.encrypt(param.getAccessKey())),
                ChangeObjectStorageCredentialSubtask.class);
    }

    /** Makes a one-server cluster distributed: records servers of the new zones, then a task adds them. */
    @Transactional
    @SneakyThrows
    public TaskInstance transferToDistributed(Long id, TransferToDistributedParam param) {
        // Only a RUNNING cluster qualifies, and it must then have exactly one server.
        ObClusterEntity cluster = changeStatus(id, ObClusterStatus.OPERATING, ObClusterStatus.RUNNING);
        List<ObServerEntity> servers = clusterDaoManager.listServers(id);
        ExceptionUtils.require(servers.size() == 1, ErrorCodes.OB_TRANSFER_TO_DISTRIBUTED_INVALID, cluster.getName(),
                "it has " + servers.size() + " servers, not one");
        // That one server is the model: the new servers take its ports and home path.
        ObServerEntity first = servers.get(0);
        List<String> zones = param.getZones().stream().map(CreateObClusterParam.ZoneParam::getName).toList();
        List<Long> hostIds = param.getZones().stream().flatMap(z -> z.getHostIds().stream()).toList();
        // New zone names must not repeat each other or the existing zone. Example: existing z1
        // with new zones z2 and z2 fails on the repeat.
        ExceptionUtils.require(!zones.contains(first.getZoneName()) && zones.stream().distinct().count()
                == zones.size(), ErrorCodes.OB_TRANSFER_TO_DISTRIBUTED_INVALID, cluster.getName(),
                "the zones " + zones + " must be new and distinct");
        // The same holds for hosts: none may repeat, or be the existing server's host.
        ExceptionUtils.require(!hostIds.contains(first.getHostId()) && hostIds.stream().distinct().count()
                == hostIds.size(), ErrorCodes.OB_TRANSFER_TO_DISTRIBUTED_INVALID, cluster.getName(),
                "each new server needs a host of its own");
        List<String> serverIds = newServers(id, param.getZones(), first.getPort(), first.getSqlPort(),
                first.getHomePath());
        // Every new zone gets the same package, the one named by param.getRpmName().
        return submit("Transfer to distributed cluster", cluster, installValues(first, String.join(",", serverIds),
                zones.stream().collect(Collectors.toMap(zone -> zone, zone -> param.getRpmName()))),
                InstallObPackageSubtask.class, StartObServerSubtask.class, AddZonesAndServersSubtask.class,
                SyncClusterSubtask.class);
    }

    /** A task that installs the zones' servers (new zones too), starts them, adds them to the cluster and syncs. */
    @Transactional
    public TaskInstance addServers(String name, Long id, List<? extends AddServerParam> zones) {
        // newServers runs first, recording the servers and building the install values;
        // submitOperation then moves the cluster from RUNNING to OPERATING.
        return submitOperation(name, id, newServers(id, zones), List.of(InstallObPackageSubtask.class,
                StartObServerSubtask.class, AddZonesAndServersSubtask.class, SyncClusterSubtask.class));
    }

    public Map<String, Object> newServers(Long id, List<? extends AddServerParam> zones) {
        // The existing servers serve both the host clash test and as the model for the new ones.
        List<ObServerEntity> servers = clusterDaoManager.listServers(clusterDaoManager.nullSafeGetCluster(id).getId());
        List<Long> hostIds = zones.stream().flatMap(z -> z.getHostIds().stream()).toList();
        // Hosts must be distinct among themselves, and none may already serve the cluster.
        // Example: new hosts [5, 5] fail, with the host ids in the message.
        ExceptionUtils.illegalArgs(hostIds.stream().distinct().count() == hostIds.size() && servers.stream()
                .noneMatch(s -> hostIds.contains(s.getHostId())), "each new server needs a host of its own that "
                + "does not serve the cluster yet: " + hostIds);
        // The first existing server is the model for the ports and the home path.
        ObServerEntity first = servers.get(0);
        List<String> serverIds = new ArrayList<>();
        for (AddServerParam zone : zones) {
            for (Long hostId : zone.getHostIds()) {
                serverIds.add(newServer(id, zone.getZoneName(), hostId, first.getPort(), first.getSqlPort(),
                        first.getHomePath()).getId().toString());
            }
        }
        // A zone named twice keeps the rpm of its last entry.
        return installValues(first, String.join(",", serverIds), zones.stream().collect(Collectors.toMap(
                AddServerParam::getZoneName, AddServerParam::getRpmName, (a, b) -> b)));
    }

    /** The context values that install each zone's package on the servers and start them. */
    @SneakyThrows
    public Map<String, Object> installValues(ObServerEntity model, String serverIds, Map<String, String> rpmByZone) {
        Map<String, Object> packageByZone = new HashMap<>();
        String packageName = null;
        // Each zone maps to its package's bucket and file name. packageName ends up as the package
        // name of the last zone visited, one value for all zones.
        for (Map.Entry<String, String> zone : rpmByZone.entrySet()) {
            SoftwarePackageMeta rpm = nullSafeGetPackage(zone.getValue());
            packageByZone.put(zone.getKey(), Map.of("bucket", rpm.getBucketName(), "fileName", rpm.getName()));
            packageName = rpm.getPackageName();
        }
        // The model server's agent reports its running configuration. Its parameters go into the
        // context as JSON, or as "{}" when the reply holds no object at that path.
        JsonNode parameters = hostAgentClient.post(model.getIp(), "ob/status", Map.of("homePath",
                model.getHomePath())).path("config").path("parameters");
        return Map.of("serverIds", serverIds, "packageByZone", objectMapper.writeValueAsString(packageByZone),
                "packageName", packageName, "parameters",
                parameters.isObject() ? objectMapper.writeValueAsString(parameters) : "{}");
    }

    /** A task of the subtasks on the running cluster, which is OPERATING until the last one syncs it. */
    public TaskInstance submitOperation(String name, Long id, Map<String, Object> values,
            List<Class<? extends Subtask>> subtasks) {
        // Only a RUNNING cluster is accepted.
        ObClusterEntity cluster = changeStatus(id, ObClusterStatus.OPERATING, ObClusterStatus.RUNNING);
        Map<String, Object> context = new HashMap<>(values);
        // clusterId is added to a copy of values, so the caller's map is left unchanged.
        context.put("clusterId", id);
        return taskInstanceManager.submit(name + " of cluster " + cluster.getName(), context, subtasks);
    }

    /** Whether proxyro signs in with the password; no proxy clusters, as proxies are not managed yet. */
    public CheckObLinkResult<ObproxyCluster> checkObLinksForOb(Long id, CheckObLinkParam param) {
        // The check starts from the sys operator's properties, so address, port and tenant stay as
        // for root@sys; only the user and password change.
        ConnectProperties root = operatorFactory.createObOperator(id).getConnectProperties();
        ObOperator proxyro = new ObOperator(root.toBuilder().username("proxyro")
                .password(param.getProxyroPassword()).build());
        CheckObLinkResult<ObproxyCluster> result = new CheckObLinkResult<>();
        try {
            // A trivial query proves proxyro's password.
            proxyro.query("SELECT 1", Integer.class);
            result.setPassed(true);
        } catch (OcpException e) {
            result.setPassed(false);
            // Any OcpException fails the check with its cause's message.
            result.setFailedReason(e.getCause().getMessage());
        }
        // The proxy cluster list is always empty here.
        result.setObproxyClusters(List.of());
        return result;
    }

    // upgrade and standby

    @Autowired
    private ClusterUpgradeManager clusterUpgradeManager;

    @Autowired
    private StandbyClusterManager standbyClusterManager;

    /**
     * The upgrade path and the upgrade itself are handed to ClusterUpgradeManager; this class adds
     * no check of its own.
     */
    public UpgradePath getUpgradePath(Long id, UpgradeObClusterParam param) {
        return clusterUpgradeManager.getUpgradePath(id, param);
    }

    public TaskInstance upgradeCluster(Long id, UpgradeObClusterParam param) {
        return clusterUpgradeManager.upgradeCluster(id, param);
    }

    /**
     * Switchover, failover and disconnect, with their pre-checks, are passed to
     * StandbyClusterManager unchanged.
     */
    public ObClusterPreCheckResult switchoverPreCheck(Long id) {
        return standbyClusterManager.switchoverPreCheck(id);
    }

    public TaskInstance switchover(Long id) {
        return standbyClusterManager.switchover(id);
    }

    public ObClusterPreCheckResult failoverPreCheck(Long id) {
        return standbyClusterManager.failoverPreCheck(id);
    }

    public TaskInstance failover(Long id) {
        return standbyClusterManager.failover(id);
    }

    public ObClusterPreCheckResult disconnectStandbyClusterPreCheck(Long id, DisconnectStandbyClusterParam param) {
        return standbyClusterManager.disconnectStandbyClusterPreCheck(id, param);
    }

    public TaskInstance disconnectStandbyCluster(Long id, DisconnectStandbyClusterParam param) {
        return standbyClusterManager.disconnectStandbyCluster(id, param);
    }
}
